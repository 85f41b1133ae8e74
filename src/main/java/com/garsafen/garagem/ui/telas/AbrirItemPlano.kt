package com.garsafen.garagem.ui.telas

import org.json.JSONObject

/** Clique num item de manutenção: repassa o item ao callback. */
internal class AbrirItemPlano(
    private val onItem: (JSONObject) -> Unit,
    private val item: JSONObject,
) : () -> Unit {

    override fun invoke() {
        onItem(item)
    }
}
