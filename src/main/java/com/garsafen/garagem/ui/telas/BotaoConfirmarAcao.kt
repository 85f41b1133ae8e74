/*
 * The confirm button of a confirmation prompt. On tap it clears confirmarEstado and passes the
 * user id and action to adminUsuarioAgir, together with the shared error and version state.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * Botão de confirmação: fecha a confirmação e executa a ação [acao] sobre o usuário [id].
 */
internal class BotaoConfirmarAcao(
  private val escopo: CoroutineScope,
  private val id: String,
  private val acao: String,
  private val confirmarEstado: MutableState<Pair<String, String>?>,
  private val erroEstado: MutableState<String?>,
  private val versaoEstado: MutableIntState,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // The click lambda is remembered with escopo, id and acao as keys, so it is rebuilt only when
    // one of those changes. The state holders it uses are the ones captured when the lambda was
    // built.
    TextButton(
      onClick = remember(escopo, id, acao) {
        {
          // Cleared before the action starts, so the prompt closes even if the action later fails.
          confirmarEstado.value = null
          adminUsuarioAgir(escopo, erroEstado, id, versaoEstado, acao)
        }
      },
    ) {
      Text("Confirmar")
    }
  }
}
