/*
 * Drives the account-security and administrator screens through the Compose test rule, then checks
 * both the text on screen and the rows that `servidor.banco` holds. Each test first builds its
 * state through `api { Api.post(...) }` calls and only then opens the UI. `brunoEAnaAdmin`
 * registers Bruno and lists Ana's e-mail in `servidor.admins` before `conta()` runs. `mais`
 * reaches an entry of the Mais tab by scrolling the list until that entry is composed.
 */
package com.garsafen.garagem

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.json
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Segurança da conta e as telas do administrador. Com mais de 320dp de largura, um campo de texto
 * num diálogo deixa o Compose do Robolectric sem nunca ficar ocioso (robolectric#8460).
 */
@Config(qualifiers = "w320dp-h860dp")
class ContaTest : Base() {

    private fun clica(texto: String) = compose.onNodeWithText(texto).performClick()

    /** Abre o app, vai à aba Mais e toca no [item]. */
    private fun mais(item: String) {
        abrir()
        ve("Mais").performClick()
        // The entry may lie below the visible part of the scrollable list, so it is scrolled into
        // the tree before `clica` looks it up by its text.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(item))
        clica(item)
    }

    /** Bruno (com uma sessão aberta) e Ana, administradora, com a sessão guardada no app. */
    private fun brunoEAnaAdmin(): Int {
        // The caller keeps `usuario.id` from this registration response and uses it in admin URLs
        // and in `sessoes`.
        val bruno = api { Api.post("auth/cadastrar", json("nome" to "Bruno Lima", "email" to "bruno@exemplo.org", "senha" to "segredo123")) }
        // Ana becomes an administrator by being listed in this set, and
        // `contaBloquearAdminDesconectarExcluir` later reads the same set to check Bruno's
        // promotion.
        servidor.admins += "ana@exemplo.com"
        conta()
        return (bruno as JSONObject).getJSONObject("usuario").getInt("id")
    }

    /**
     * Counts a user's rows in `sessao` while holding the `banco` monitor, as `SessaoTest` also
     * does when it wipes sessions; the admin test expects 0 after blocking and after
     * disconnecting.
     */
    private fun sessoes(uid: Int) = synchronized(servidor.banco) { servidor.banco.onde("sessao", "usuario_id", uid).size }

    @Test fun segurancaSenhaAparelhosEExclusao() {
        conta()
        api { Api.post("auth/entrar", json("email" to "ana@exemplo.com", "senha" to "segredo123", "aparelho" to "Tablet da sala")) }
        mais("Segurança da conta")
        ve("Tablet da sala")
        clica("Encerrar todos os outros")
        ve("Pronto: só este aparelho continua conectado.")
        // The row goes away only after the list refreshes, so the test polls for up to 15 s
        // instead of asserting at once.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Tablet da sala").fetchSemanticsNodes().isEmpty() }
        clica("Trocar a senha")
        ve("Senha atual").performTextInput("segredo123")
        compose.onNodeWithText("Nova senha (mín. 8)").performTextInput("outraSenha9")
        clica("Salvar")
        ve("Senha alterada.")
        clica("Excluir minha conta")
        // The old password is entered on purpose: after the change above only outraSenha9 is
        // valid, so the first deletion attempt has to fail with "Senha incorreta.".
        ve("Confirme com a sua senha").performTextReplacement("segredo123")
        clica("Excluir tudo")
        ve("Senha incorreta.")
        compose.onNodeWithText("Confirme com a sua senha").performTextReplacement("outraSenha9")
        clica("Excluir tudo")
        // A successful deletion returns to the login screen and leaves no `usuario` row, because
        // this test created only Ana.
        ve("Primeira vez? Criar conta")
        assertTrue(servidor.banco.linhas("usuario").isEmpty())
    }

    @Test fun adminVisaoGeralBuscaERegistros() {
        val bruno = brunoEAnaAdmin()
        // Ending Bruno's sessions through the API gives the Registros dialog an entry to show,
        // credited to Ana.
        api { Api.post("admin/usuarios/$bruno/acao", json("acao" to "sair")) }
        mais("Administrador")
        ve("Contas (2)")
        compose.onAllNodesWithText("2").assertCountEquals(3)  // contas, novas e ativas em 7 dias
        compose.onNodeWithContentDescription("Registros").performClick()
        ve("desconectou os aparelhos de bruno@exemplo.org")
        compose.onNodeWithText("quem: ana@exemplo.com", substring = true).assertExists()
        clica("Fechar")
        // a busca acha pelo e-mail ou pelo nome, sem ligar para maiúsculas
        val busca = compose.onNodeWithText("Buscar por e-mail ou nome")
        // Each triple holds the search term, the name that stays and the name that disappears:
        // "EXEMPLO.ORG" matches only Bruno's e-mail, and "souza" matches only Ana's name.
        for ((termo, fica, some) in listOf(Triple("EXEMPLO.ORG", "Bruno Lima", "Ana Souza"), Triple("souza", "Ana Souza", "Bruno Lima"))) {
            busca.performTextReplacement(termo)
            ve("Contas (1)")
            compose.onNodeWithText(fica).assertExists()
            compose.onNodeWithText(some).assertDoesNotExist()
        }
    }

    @Test fun contaBloquearAdminDesconectarExcluir() {
        val bruno = brunoEAnaAdmin()
        mais("Administrador")
        ve("Bruno Lima").performClick()
        // Each action asks for confirmation, and afterwards its button turns into the opposite
        // action, which `agir` waits for.
        fun agir(botao: String, depois: String) {
            ve(botao).performClick()
            clica("Confirmar")
            ve(depois)
        }
        agir("Bloquear conta e desconectar", "Desbloquear conta")
        compose.onNodeWithText("Bloqueada").assertExists()
        // Blocking also removes Bruno's sessions, checked directly in the database.
        assertEquals(0, sessoes(bruno))
        agir("Desbloquear conta", "Bloquear conta e desconectar")
        agir("Tornar admin", "Remover admin")
        assertTrue("bruno@exemplo.org" in servidor.admins)
        agir("Remover admin", "Tornar admin")
        // A new login gives Bruno an open session again, so "Desconectar aparelhos" has something
        // to end.
        api { Api.post("auth/entrar", json("email" to "bruno@exemplo.org", "senha" to "segredo123")) }
        clica("Desconectar aparelhos")
        clica("Confirmar")
        // Calling `waitForIdle` inside the condition lets the screen's pending work settle before
        // each database check.
        compose.waitUntil(15_000) { compose.waitForIdle(); sessoes(bruno) == 0 }
        ve("Excluir conta e todos os dados").performClick()
        ve("Sua senha de admin").performTextReplacement("segredo123")
        clica("Excluir")
        ve("Contas (1)")
        // The admin log must hold exactly these six actions in this order, from the first block to
        // the final deletion.
        assertEquals(listOf("bloquear", "desbloquear", "tornar_admin", "remover_admin", "sair", "excluir"),
            servidor.banco.linhas("admin_registro").map { it.getString("acao") })
    }

    @Test fun acaoRecusadaMostraAMensagemDoServidor() {
        brunoEAnaAdmin()
        mais("Administrador")
        ve("Ana Souza").performClick()
        ve("Bloquear conta e desconectar").performClick()
        clica("Confirmar")
        // Acting on her own account, Ana sees the server's refusal message and the account status
        // never changes to Bloqueada.
        ve("Não é possível fazer isto com a sua própria conta", substring = true)
        compose.onNodeWithText("Bloqueada").assertDoesNotExist()
    }
}
