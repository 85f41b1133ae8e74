/*
 * A coroutine block that asks the API to end every other session. On success it sets a
 * confirmation message and increments recarregar. On failure it shows the exception's message.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garsafen.garagem.data.Api
import kotlinx.coroutines.CoroutineScope

internal class EncerrarOutrosAparelhos(
    private val aviso: MutableState<String?>,
    private val recarregar: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { Api.post("auth/sair-dos-outros") }
            .onSuccess { aviso.value = "Pronto: só este aparelho continua conectado."; recarregar.intValue++ }
            .onFailure { aviso.value = it.message }
    }
}
