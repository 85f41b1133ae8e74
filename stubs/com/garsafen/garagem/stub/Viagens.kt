/*
 * STAND-IN server (see Servidor.kt): PROVISÓRIO — trips, days, legs, costs, checklist, readiness.
 */
package com.garsafen.garagem.stub

import org.json.JSONObject

class Viagens(private val s: Servidor) {
    fun registrar() { s.viagens = this }

    /** Linha da lista de viagens (id, titulo, datas, veiculo_apelido, status, status_prontidao, motivo, km_total_est, total_previsto). */
    fun resumo(viagem: JSONObject): JSONObject = viagem.copia()
}
