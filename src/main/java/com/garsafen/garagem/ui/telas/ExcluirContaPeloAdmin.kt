package com.garsafen.garagem.ui.telas

import androidx.compose.runtime.MutableState
import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.json
import kotlinx.coroutines.CoroutineScope

/** Exclui a conta em `POST admin/usuarios/{id}/acao` (ação `excluir`); em sucesso chama
 *  [onExcluida], em falha guarda a mensagem de erro. */
internal class ExcluirContaPeloAdmin(
  private val id: String,
  private val senhaEstado: MutableState<String>,
  private val onExcluida: () -> Unit,
  private val erroEstado: MutableState<String?>,
  private val enviandoEstado: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    runCatching {
      Api.post(
        "admin/usuarios/$id/acao",
        json("acao" to "excluir", "senha" to senhaEstado.value),
      )
    }
      .onSuccess { onExcluida() }
      .onFailure { erroEstado.value = it.message }

    enviandoEstado.value = false
  }
}
