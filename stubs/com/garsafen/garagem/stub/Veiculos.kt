/*
 * STAND-IN server (see Servidor.kt): PROVISÓRIO — cars, plans, services, fuel-ups, attachments.
 */
package com.garsafen.garagem.stub

import org.json.JSONObject

class Veiculos(private val s: Servidor) {
    fun registrar() { s.veiculos = this }

    /** Linha da lista de carros da conta [uid] (id, veiculo_id, apelido, marca, modelo, km_atual, saude, papel, ativo, plano_concluido...). */
    fun resumo(carro: JSONObject, uid: Int): JSONObject = carro.copia()

    /** Itens do plano do carro com o status calculado (servico, status, critico, km_restante, dias_restantes...). */
    fun itensDoPlano(carro: JSONObject): List<JSONObject> = emptyList()
}
