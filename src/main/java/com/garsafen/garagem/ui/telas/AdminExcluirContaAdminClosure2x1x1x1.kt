package com.garsafen.garagem.ui.telas

import androidx.compose.runtime.MutableState
import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.json
import kotlinx.coroutines.CoroutineScope

/** Exclui a conta em `POST admin/usuarios/{id}/acao` (ação `excluir`); em sucesso chama
 *  [onExcluida], em falha guarda a mensagem de erro. */
internal class AdminExcluirContaAdminClosure2x1x1x1(
  private val id: String,
  private val senhaDelegate: MutableState<String>,
  private val onExcluida: () -> Unit,
  private val erroDelegate: MutableState<String?>,
  private val enviandoDelegate: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    runCatching {
      Api.post(
        "admin/usuarios/$id/acao",
        json("acao" to "excluir", "senha" to senhaDelegate.value),
      )
    }
      .onSuccess { onExcluida() }
      .onFailure { erroDelegate.value = it.message }

    enviandoDelegate.value = false
  }
}
