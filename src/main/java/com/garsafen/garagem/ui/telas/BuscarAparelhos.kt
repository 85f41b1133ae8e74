package com.garsafen.garagem.ui.telas

import androidx.compose.runtime.MutableState
import com.garsafen.garagem.data.Api
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class BuscarAparelhos(
    private val lista: MutableState<List<JSONObject>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // On failure the current list is kept as it is
        runCatching { Api.lista("auth/aparelhos") }
            .onSuccess { lista.value = it }
    }
}
