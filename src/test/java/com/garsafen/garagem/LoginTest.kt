/*
 * Exercises the Login screen: a wrong password and then the right one, sign-up with the live
 * password-length hint, and password reset using a six-digit code read from `servidor.log`.
 * Calling `conta()` and then `Sessao.esquecer` leaves the account on the server but no stored
 * session, so `abrir()` lands on Login.
 */
package com.garsafen.garagem

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.garsafen.garagem.data.Sessao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Entrar, criar conta e recuperar a senha pela tela de Login. */
class LoginTest : Base() {
    /**
     * Appends to whatever the field already holds, so the caller clears the field first when it
     * has to replace a value.
     */
    private fun digitar(campo: String, texto: String) = compose.onNodeWithText(campo).performTextInput(texto)

    @Test fun entraComEmailESenhaEMostraOErroDoServidor() {
        conta()
        Sessao.esquecer(context)
        abrir()
        espera("Esqueci minha senha")
        digitar("E-mail", "ana@exemplo.com")
        digitar("Senha", "errada123")
        compose.onNodeWithText("Entrar").performClick()
        espera("E-mail ou senha incorretos.")
        compose.onNodeWithText("Senha").performTextClearance()
        digitar("Senha", "segredo123")
        compose.onNodeWithText("Entrar").performClick()
        espera("Viagens")
    }

    @Test fun criaContaEVeAApresentacao() {
        abrir()
        espera("Primeira vez? Criar conta").performClick()
        digitar("Nome", "Bia Lima")
        digitar("E-mail", "bia@exemplo.com")
        digitar("Crie uma senha (mín. 8)", "curta")
        // "curta" has 5 characters, so the hint counts 8 − 5 = 3 missing; appending "123" then
        // reaches the minimum of 8.
        espera("Faltam 3 caracteres")
        digitar("Crie uma senha (mín. 8)", "123")
        compose.onNodeWithText("Criar conta").performClick()
        espera("Bem-vindo ao WDQ Garagem")
        assertEquals("bia@exemplo.com", Sessao.carregar(context)?.email)
    }

    @Test fun recuperaASenhaComOCodigoEEntra() {
        conta()
        Sessao.esquecer(context)
        abrir()
        espera("Esqueci minha senha").performClick()
        digitar("E-mail", "ana@exemplo.com")
        compose.onNodeWithText("Enviar código").performClick()
        espera("enviamos um código", substring = true)
        // The code is the first run of six digits in the last line of the server log.
        val codigo = Regex("\\d{6}").find(servidor.log.last())!!.value
        digitar("Código de 6 dígitos", codigo)
        digitar("Nova senha (mín. 8)", "novasenha1")
        compose.onNodeWithText("Salvar nova senha e entrar").performClick()
        espera("Viagens")
        // After the reset, logging in with the old password must fail, and `runCatching` turns
        // that failure into null.
        assertNull(runCatching { api { Sessao.entrar(context, "ana@exemplo.com", "segredo123") } }.getOrNull())
    }
}
