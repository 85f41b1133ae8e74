package com.garsafen.garagem.ui.telas

import org.json.JSONObject

/** Sheets das telas de manutenção (editar carro, serviço, abastecimento, item de plano). */
internal sealed interface Aberto {
    data object EditarCarro : Aberto
    data object Km : Aberto
    data class Servico(val atual: JSONObject?, val plano: JSONObject? = null) : Aberto
    data class Abastecimento(val atual: JSONObject?) : Aberto
    data class OpcoesPlano(val item: JSONObject) : Aberto
    data object Compartilhar : Aberto
    /** Regra do plano (null = nova). */
    data class RegraPlano(val item: JSONObject?) : Aberto
    /** "Serviço neste carro" a partir de um item do plano: atual = entrada já existente. */
    data class ItemServico(val servico: JSONObject, val atual: JSONObject?) : Aberto
    data class Pendencia(val atual: JSONObject?) : Aberto
    data class UltimaVez(val item: JSONObject) : Aberto
    data object Sugestoes : Aberto
    /** Anexos de um registro de serviço. */
    data class Fotos(val servico: JSONObject) : Aberto
    /** Visualização ampliada de um anexo. */
    data class VerFoto(val foto: JSONObject) : Aberto
}
