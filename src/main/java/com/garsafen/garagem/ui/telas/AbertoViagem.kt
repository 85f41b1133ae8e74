/*
 * Enumerates the sheets a trip screen can open, each variant carrying the JSON records it needs,
 * and a Trecho always carries its dia.
 */
package com.garsafen.garagem.ui.telas

import org.json.JSONObject

/** Sheets da viagem aberta. */
internal sealed interface AbertoViagem {
    data object Editar : AbertoViagem
    data class Dia(val atual: JSONObject?) : AbertoViagem
    data class Trecho(val dia: JSONObject, val atual: JSONObject?) : AbertoViagem
    data class Despesa(val atual: JSONObject?) : AbertoViagem
    data object ItemChecklist : AbertoViagem
}
