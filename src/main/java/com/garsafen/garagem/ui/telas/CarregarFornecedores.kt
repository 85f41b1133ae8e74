package com.garsafen.garagem.ui.telas

import com.garsafen.garagem.data.Api
import org.json.JSONObject

/** Busca a lista de fornecedores na API. */
internal class CarregarFornecedores : suspend () -> List<JSONObject> {
    override suspend fun invoke(): List<JSONObject> = Api.lista("fornecedores")
}
