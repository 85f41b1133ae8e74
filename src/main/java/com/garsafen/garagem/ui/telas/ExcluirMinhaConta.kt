/*
 * An account-deletion block that posts the typed password to auth/excluir-conta. It calls
 * onExcluida on success or stores the error message on failure, then clears enviando.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.runtime.MutableState
import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.json
import kotlinx.coroutines.CoroutineScope

internal class ExcluirMinhaConta(
    private val senha: MutableState<String>,
    private val onExcluida: () -> Unit,
    private val erro: MutableState<String?>,
    private val enviando: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val resultado = runCatching {
            Api.post("auth/excluir-conta", json("senha" to senha.value))
        }
        if (resultado.isSuccess) onExcluida()
        resultado.exceptionOrNull()?.let { erro.value = it.message }
        // Cleared after either outcome, and after onExcluida has run.
        enviando.value = false
    }
}
