package com.garsafen.garagem.ui.telas

import com.garsafen.garagem.data.Api
import org.json.JSONObject

/** Carrega o resumo agregado e, em seguida, a lista de contas. Falha propaga. */
internal class CarregarResumoEContas : suspend () -> Pair<JSONObject, List<JSONObject>> {
    override suspend fun invoke(): Pair<JSONObject, List<JSONObject>> {
        val resumo = Api.obj("admin/resumo")
        val lista = Api.lista("admin/usuarios")
        return resumo to lista
    }
}
