/*
 * Robolectric UI tests for the dashboard, the onboarding presentation and the screens reached from
 * the Mais tab. Each test inherits Base's reset of server and preferences. It creates an account
 * with conta() or api { }, may seed the server database or publish a version, then opens
 * MainActivity with abrir() and drives the UI by visible text. The ve helper is used wherever a
 * result arrives asynchronously. Intents the app starts are read back from the shadow Application.
 */
package com.garsafen.garagem

import android.Manifest
import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.Lembretes
import com.garsafen.garagem.data.hojeIso
import com.garsafen.garagem.data.json
import com.garsafen.garagem.stub.publicar
import com.garsafen.garagem.ui.telas.Guia
import com.garsafen.garagem.ui.telas.SomAbertura
import java.io.File
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Como [Base.espera], mas andando o relógio do Compose a cada volta: no teste, o que vem depois de
 * uma chamada ao stand-in roda na linha de E/S e às vezes só recompõe no quadro seguinte.
 */
internal fun Base.ve(texto: String, substring: Boolean = false): SemanticsNodeInteraction {
    // Advancing the clock one frame per poll lets results posted from another thread recompose
    // before the next check. The wait gives up after 15 seconds.
    compose.waitUntil(15_000) {
        compose.mainClock.advanceTimeByFrame()
        compose.onAllNodesWithText(texto, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }
    // With several matches, the first node is returned.
    return compose.onAllNodesWithText(texto, substring = substring)[0]
}

/** Painel, apresentação, ajuda, peças, fornecedores, atualizações, novidades, sobre e a aba Mais. */
class ApoioTest : Base() {
    /**
     * This shadow is used to grant permissions and to read the intents the app started.
     */
    private val app get() = shadowOf(context as Application)
    /**
     * Published as the update package. Its length is compared with the downloaded file at the end
     * of the install test.
     */
    private val apk = ByteArray(300_000) { it.toByte() }

    /** Abre o app nas abas, vai à aba Mais e toca no [item]. */
    private fun mais(item: String) {
        abrir()
        ve("Mais").performClick()
        // The item may lie below the visible part of the Mais list, so the list is scrolled to it
        // before clicking.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(item))
        compose.onNodeWithText(item).performClick()
    }

    private fun clica(texto: String) = compose.onNodeWithText(texto).performClick()
    /**
     * This searches the unmerged semantics tree, so a label nested inside a clickable can be
     * matched on its own.
     */
    private fun botao(texto: String) = compose.onNodeWithText(texto, useUnmergedTree = true).performClick()

    @Test fun apresentacaoUmaVezDepoisDaPrimeiraEntrada() {
        // The account is made through the API and the token is then dropped. The app therefore
        // opens logged out and the presentation stays unseen, which conta() would have marked as
        // seen.
        api { Api.post("auth/cadastrar", json("nome" to "Ana Souza", "email" to "ana@exemplo.com", "senha" to "segredo123")) }
        Api.token = null
        abrir()
        ve("E-mail").performTextInput("ana@exemplo.com")
        compose.onNodeWithText("Senha").performTextInput("segredo123")
        clica("Entrar")
        ve("Bem-vindo ao WDQ Garagem")
        // After six "Próximo" taps, the last page shows "Começar" and no longer shows "Pular".
        repeat(6) { clica("Próximo") }
        compose.onNodeWithText("Pular").assertDoesNotExist()
        clica("Começar")
        ve("Primeiros passos")
        assertTrue(Guia.apresentacaoVista(context))
    }

    @Test fun painelPassosEAvisoDeVersaoNova() {
        // The version is published before the app opens, so the dashboard can show the new-version
        // notice.
        servidor.publicar(127, "1.0.127", "Lembretes mais claros", apk)
        conta()
        abrir()
        ve("Olá, Ana")
        compose.onNodeWithText("Nenhum carro ainda").assertExists()
        compose.onNodeWithText("Nenhuma viagem planejada").assertExists()
        compose.onNodeWithText("0 de 4 concluídos").assertExists()
        // Hiding the first steps is persisted, which the Guia check below confirms.
        compose.onNodeWithContentDescription("Ocultar").performClick()
        compose.onNodeWithText("Primeiros passos").assertDoesNotExist()
        assertTrue(Guia.passosEscondidos(context))
        ve("Nova versão 1.0.127").performClick()
        ve("Procurar atualizações")
    }

    /** Depende das áreas de carros e viagens (Veiculos.resumo, Viagens.resumo). */
    @Test fun painelContaSoOQueAContaFez() {
        // A second account whose response supplies the owner id of a trip that must not appear.
        val bruno = api { Api.post("auth/cadastrar", json("nome" to "Bruno", "email" to "bruno@exemplo.org", "senha" to "segredo123")) }
        val uid = conta().id.toInt()
        val ida = LocalDate.now().plusDays(10).toString()
        // Rows are inserted straight into the server database while holding its lock.
        synchronized(servidor.banco) {
            val b = servidor.banco
            val carro = b.inserir("veiculo", JSONObject().put("apelido", "Fusca").put("marca", "Volkswagen").put("modelo", "Fusca")
                .put("combustivel", "GASOLINA").put("km_inicial", 50000)).getInt("id")
            b.inserir("veiculo_usuario", JSONObject().put("veiculo_id", carro).put("usuario_id", uid).put("papel", "DONO"))
            b.inserir("servico", JSONObject().put("veiculo_id", carro).put("descricao", "Troca de óleo").put("data_servico", hojeIso()))
            // Three trips: a planned one of this account, a completed one of this account, and a
            // planned one owned by the other account.
            for ((titulo, status, dono) in listOf(Triple("Descida ao Sul", "PLANEJAMENTO", uid), Triple("Praia", "CONCLUIDA", uid),
                    Triple("Serra do Bruno", "PLANEJAMENTO", (bruno as JSONObject).getJSONObject("usuario").getInt("id"))))
                b.inserir("viagem", JSONObject().put("usuario_id", dono).put("titulo", titulo).put("status", status)
                    .put("veiculo_id", carro).put("data_inicio", ida).put("data_fim", ida).put("pessoas", 2))
        }
        abrir()
        // Only this account's own car, service and planned trip should count toward the steps.
        ve("3 de 4 concluídos")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Descida ao Sul"))
        compose.onNodeWithText("Fusca").assertExists()
        // Neither the completed trip nor the other account's trip may be listed.
        compose.onNodeWithText("Praia", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Serra do Bruno", substring = true).assertDoesNotExist()
    }

    @Test fun ajudaPerguntasEApresentacaoDeNovo() {
        conta()
        mais("Ajuda")
        clica("Como começo?")
        ve("toque em \"Novo carro\"", substring = true)
        clica("Ver a apresentação de novo")
        ve("Bem-vindo ao WDQ Garagem")
        // "Pular" leaves the presentation and returns to the help screen.
        clica("Pular")
        ve("Toque em uma pergunta para ler a resposta.")
    }

    @Test fun pecasCotacoesEMelhorPreco() {
        conta()
        mais("Peças")
        ve("Nenhuma peça")
        botao("Peça")
        ve("Peça *").performTextInput("Pastilha de freio")
        clica("Categoria *")
        clica("Freios")
        clica("Salvar")
        // Two quotes are entered in order, the cheaper one last. The input "99,9" is expected to
        // show as "R$ 99,90".
        for ((loja, preco) in listOf("Auto Center" to "120,50", "Loja B" to "99,9")) {
            ve("Cotar com todos").performClick()
            ve("Fornecedor *").performTextInput(loja)
            compose.onNodeWithText("Preço *").performTextInput(preco)
            clica("Salvar")
            ve("$loja · ", substring = true)
        }
        // o menor preço, não o mais recente, é o melhor; a cotação mais nova vem primeiro
        compose.onAllNodesWithText("R$ 99,90", useUnmergedTree = true).assertCountEquals(2)
        compose.onNodeWithText("Loja B", useUnmergedTree = true).assertExists()
        // The first "Cotar" belongs to the newest quote, so the form opens prefilled with that
        // store.
        compose.onAllNodesWithText("Cotar")[0].performClick()
        ve("Fornecedor *").assertTextContains("Loja B")
    }

    @Test fun fornecedoresWhatsAppELigacao() {
        conta()
        mais("Fornecedores")
        ve("Nenhum fornecedor")
        botao("Fornecedor")
        ve("Nome *").performTextInput("Oficina do Zé")
        clica("Tipo *")
        clica("Oficina")
        compose.onNodeWithText("Telefone").performTextInput("(11) 3333-4444")
        compose.onNodeWithText("WhatsApp").performTextInput("11 91234-5678")
        clica("Salvar")
        // The form also has a "WhatsApp" field, so the test waits for it to close before tapping
        // the contact's WhatsApp action.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Nome *").fetchSemanticsNodes().isEmpty() }
        ve("WhatsApp").performClick()
        // The number "11 91234-5678" reaches the link as digits only, with 55 in front.
        assertEquals("https://wa.me/5511912345678", app.nextStartedActivity.dataString)
        compose.onNodeWithContentDescription("Ligar").performClick()
        // The dialer receives only the digits of "(11) 3333-4444".
        app.nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:1133334444", it.dataString) }
    }

    @Test fun atualizacaoPedePermissaoBaixaEInstala() {
        servidor.publicar(127, "1.0.127", "Lembretes mais claros", apk)
        conta()
        mais("Atualizações")
        ve("Nova versão 1.0.127")
        compose.onNodeWithText("Lembretes mais claros").assertExists()
        clica("Baixar e instalar a 1.0.127")
        // Without install permission, the first tap sends the user to the unknown-sources setting
        // instead of downloading.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, app.nextStartedActivity.action)
        ve("Permita que", substring = true)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        clica("Baixar e instalar a 1.0.127")
        // After the permission is granted, the download runs asynchronously. The test idles until
        // an activity start is recorded.
        compose.waitUntil(15_000) { compose.waitForIdle(); app.peekNextStartedActivity() != null }
        assertEquals("application/vnd.android.package-archive", app.nextStartedActivity.type)
        // The cached file must be exactly as long as the published package.
        assertEquals(apk.size.toLong(), File(context.cacheDir, "atualizacao/garagem-1.0.127.apk").length())
    }

    @Test fun novidadesDaVersaoPublicada() {
        conta()
        mais("Novidades")
        // Nothing is published yet, so the query fails. After publishing, "Tentar de novo"
        // succeeds without leaving the screen.
        ve("Não foi possível consultar as novidades.")
        servidor.publicar(127, "1.0.127", "Lembretes mais claros", apk)
        clica("Tentar de novo")
        ve("Versão 1.0.127")
        compose.onNodeWithText("Lembretes mais claros").assertExists()
        compose.onNodeWithText("Nova versão disponível em Atualizações").assertExists()
    }

    @Test fun sobreOAplicativo() {
        conta()
        mais("Sobre o aplicativo")
        ve("Desenvolvido por Rafael Tavares")
    }

    @Test fun maisLinksExportarSomLembretesESair() {
        // Notification permission is granted up front so that the reminders switch can be
        // exercised.
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        conta()
        api { Api.criar("peca", json("descricao" to "Pastilha", "categoria" to "FREIOS")) }
        mais("Peças")
        ve("Pastilha")
        for ((item, tela) in listOf("Fornecedores" to "Nenhum fornecedor", "Atualizações" to "Procurar atualizações",
                "Segurança da conta" to "Trocar a senha", "Ajuda" to "Ver a apresentação de novo")) {
            // Each pass returns to Mais, scrolls to the next item and checks the screen it opens.
            compose.onNodeWithContentDescription("Voltar").performClick()
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(item))
            clica(item)
            ve(tela)
        }
        compose.onNodeWithContentDescription("Voltar").performClick()
        // A regular account never sees the admin entry.
        compose.onNodeWithText("Administrador").assertDoesNotExist()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Exportar meus dados"))
        clica("Exportar meus dados")
        compose.waitUntil(15_000) { compose.waitForIdle(); app.peekNextStartedActivity() != null }
        // The app starts a chooser, and the share intent is carried inside its EXTRA_INTENT.
        val envio = app.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "application/json", envio.action to envio.type)
        val copia = File(context.cacheDir, "exportar/garagem-dados-${hojeIso()}.json").readText()
        // The exported copy must hold the account's e-mail and its part, and must not contain the
        // "senha_hash" field.
        assertTrue("ana@exemplo.com" in copia && "Pastilha" in copia && "senha_hash" !in copia)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Lembretes no celular"))
        // The first two toggleable nodes, in order, are the sound switch and the reminders switch.
        val (som, lembretes) = compose.onAllNodes(isToggleable()).let { it[0] to it[1] }
        som.assertIsOn().performClick().assertIsOff()
        assertFalse(SomAbertura.ligado(context))
        lembretes.assertIsOn().performClick().assertIsOff()
        assertFalse(Lembretes.ligados(context))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Sair"))
        // Logging out returns to the login screen, which offers the create-account link.
        clica("Sair")
        ve("Primeira vez? Criar conta")
    }
}
