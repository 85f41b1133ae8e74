/*
 * Checks what happens when a session is lost and how `Api` reports errors. Deleting every `sessao`
 * row on the server makes the app forget its stored session and go back to Login. `Api.aoExpirar`
 * fires for the 401 on `auth/eu` sent with a token, but not for the 401 a wrong password gets on
 * login.
 */
package com.garsafen.garagem

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.ApiErro
import com.garsafen.garagem.data.Sessao
import com.garsafen.garagem.data.json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** A sessão: recusada pelo servidor volta ao Login; as regras de erro do Api. */
class SessaoTest : Base() {
    @Test fun sessaoRecusadaEsqueceEVoltaAoLogin() {
        conta()
        abrir()
        espera("Viagens")
        // Wiping every session under the `banco` monitor invalidates the app's token, and the next
        // navigation is expected to run into the refusal.
        synchronized(servidor.banco) { servidor.banco.apagar("sessao") { true } }
        compose.onAllNodesWithText("Mais")[0].performClick()
        espera("Primeira vez? Criar conta")
        assertNull(Sessao.carregar(context))
    }

    @Test fun erroTrazAMensagemDoServidorESo401ComSessaoExpira() {
        var expirou = 0
        Api.aoExpirar = { expirou++ }
        val erro = runCatching { api { Api.post("auth/entrar", json("email" to "x@y.com", "senha" to "errada12")) } }
            .exceptionOrNull() as ApiErro
        assertEquals("E-mail ou senha incorretos." to 401, erro.message to erro.code)
        assertEquals(0, expirou)
        // A token the server does not know makes `auth/eu` fail, and that failure must count as an
        // expiry.
        Api.token = "recusado"
        runCatching { api { Api.get("auth/eu") } }
        assertEquals(1, expirou)
    }
}
