package com.garsafen.garagem.ui.telas

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Marca o fornecedor como o aberto no estado. */
internal class MaisFornecedoresClosure3x2x1x1x2x1x1(
    private val f: JSONObject,
    private val aberto: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        aberto.value = f
    }
}
