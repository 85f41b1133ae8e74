package com.garsafen.garagem.ui.telas

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Marca o fornecedor como o aberto no estado. */
internal class AbrirFornecedor(
    private val f: JSONObject,
    private val aberto: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        aberto.value = f
    }
}
