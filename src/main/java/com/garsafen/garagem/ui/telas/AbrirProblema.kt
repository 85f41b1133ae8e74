package com.garsafen.garagem.ui.telas

import org.json.JSONObject

/** Clique num problema: repassa o problema ao callback. */
internal class AbrirProblema(
    private val onAbrir: (JSONObject) -> Unit,
    private val problema: JSONObject,
) : () -> Unit {

    override fun invoke() {
        onAbrir(problema)
    }
}
