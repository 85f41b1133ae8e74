/*
 * Holds fixed tables that turn uppercase codes stored in the database into Portuguese display
 * labels, one map per kind of field, such as parts, maintenance plans, trips, expenses, fuel and
 * gearbox. Callers pass one of these maps and a code to `de`, which returns the label. A code
 * missing from the map is shown as the code itself with only its first letter capitalized.
 */
package com.garsafen.garagem.data

/**
 * Tradução dos códigos do banco para português legível.
 * O que não estiver mapeado é exibido com a primeira letra maiúscula.
 */
object Rotulos {

    /**
     * linkedMapOf keeps insertion order, so anything iterating these entries sees them in the
     * order written here.
     */
    val categoriaPeca = linkedMapOf(
        "MOTOR" to "Motor",
        "ARREFECIMENTO" to "Arrefecimento",
        "IGNICAO" to "Ignição",
        "ELETRICA" to "Elétrica",
        "FREIOS" to "Freios",
        "SUSPENSAO" to "Suspensão",
        "DIRECAO" to "Direção",
        "TRANSMISSAO" to "Transmissão",
        "FILTROS" to "Filtros",
        "FLUIDOS" to "Fluidos",
        "PNEUS" to "Pneus",
        "AR_CONDICIONADO" to "Ar-condicionado",
        "CARROCERIA" to "Carroceria",
        "OUTRO" to "Outro"
    )

    val acaoPlano = linkedMapOf(
        "TROCA" to "Troca",
        "INSPECAO" to "Inspeção",
        "LIMPEZA" to "Limpeza",
        "AJUSTE" to "Ajuste"
    )

    val tipoServico = linkedMapOf(
        "PREVENTIVA" to "Preventiva",
        "CORRETIVA" to "Corretiva"
    )

    val severidade = linkedMapOf(
        "BAIXA" to "Baixa",
        "MEDIA" to "Média",
        "ALTA" to "Alta",
        "IMPEDITIVA" to "Impede viajar"
    )

    /**
     * Shares the RODOVIA and URBANO keys with tipoVia, but RODOVIA reads "Estrada" here and
     * "Rodovia" there, so the label depends on which map the caller passes.
     */
    val trajeto = linkedMapOf(
        "RODOVIA" to "Estrada",
        "URBANO" to "Cidade",
        "MISTO" to "Misto"
    )

    /**
     * Has no FLEX, HIBRIDO or ELETRICO entries, so de(combustivelAbast, "FLEX") falls back to
     * "Flex", while combustivelVeiculo maps those codes explicitly.
     */
    val combustivelAbast = linkedMapOf(
        "GASOLINA" to "Gasolina",
        "ETANOL" to "Etanol",
        "DIESEL" to "Diesel",
        "GNV" to "GNV"
    )

    val combustivelVeiculo = linkedMapOf(
        "GASOLINA" to "Gasolina",
        "FLEX" to "Flex",
        "ETANOL" to "Etanol",
        "DIESEL" to "Diesel",
        "GNV" to "GNV",
        "HIBRIDO" to "Híbrido",
        "ELETRICO" to "Elétrico"
    )

    val tipoCambio = linkedMapOf(
        "MANUAL" to "Manual",
        "AUTOMATICO" to "Automático",
        "CVT" to "CVT",
        "AUTOMATIZADO" to "Automatizado (Dualogic, I-Motion…)",
        "DCT" to "Dupla embreagem (DSG, Powershift)"
    )

    val comando = linkedMapOf("CORREIA" to "Correia dentada", "CORRENTE" to "Corrente", "NAO_SEI" to "Não sei")
    val tipoVia = linkedMapOf("RODOVIA" to "Rodovia", "URBANO" to "Cidade", "SERRA" to "Serra", "TERRA" to "Terra")
    val statusViagem = linkedMapOf(
        "PLANEJAMENTO" to "Planejando",
        "APROVADA" to "Aprovada",
        "EM_ANDAMENTO" to "Na estrada",
        "CONCLUIDA" to "Concluída",
        "CANCELADA" to "Cancelada"
    )
    val categoriaDespesa = linkedMapOf(
        "COMBUSTIVEL" to "Combustível",
        "PEDAGIO" to "Pedágio",
        "HOSPEDAGEM" to "Hospedagem",
        "ALIMENTACAO" to "Alimentação",
        "PASSEIO" to "Passeios",
        "ESTACIONAMENTO" to "Estacionamento",
        "OUTROS" to "Outros"
    )
    val formaPgto = linkedMapOf(
        "CREDITO" to "Crédito",
        "DEBITO" to "Débito",
        "PIX" to "Pix",
        "DINHEIRO" to "Dinheiro",
        "TAG" to "Tag"
    )
    val tipoFornecedor = linkedMapOf(
        "AUTOPECAS" to "Autopeças",
        "OFICINA" to "Oficina",
        "CONCESSIONARIA" to "Concessionária",
        "LOJA_ONLINE" to "Loja online",
        "POSTO" to "Posto",
        "OUTRO" to "Outro"
    )

    val categoriaChecklist = linkedMapOf(
        "DOCUMENTOS" to "Documentos",
        "VEICULO" to "Veículo",
        "SEGURANCA" to "Segurança",
        "RESERVAS" to "Reservas",
        "BAGAGEM" to "Bagagem",
        "DIGITAL" to "Digital"
    )

    /**
     * VENCIDA and SEM_HISTORICO appear in both this map and situacaoViagem with identical labels.
     * OK maps to "Em dia".
     */
    val statusManutencao = mapOf(
        "VENCIDA" to "Vencida",
        "PROXIMA" to "Próxima",
        "SEM_HISTORICO" to "Sem histórico",
        "OK" to "Em dia"
    )
    val situacaoViagem = mapOf(
        "VENCIDA" to "Vencida",
        "SEM_HISTORICO" to "Sem histórico",
        "VENCE_NA_VIAGEM" to "Vence durante a viagem"
    )
    /**
     * prontidao and saude both use the ATENCAO key, each in its own map.
     */
    val prontidao = mapOf(
        "PRONTA" to "Pronta para viajar",
        "ATENCAO" to "Atenção",
        "BLOQUEADA" to "Bloqueada"
    )
    val saude = mapOf(
        "EM_DIA" to "Em dia",
        "ATENCAO" to "Atenção",
        "CRITICO" to "Crítico"
    )

    /**
     * Null yields "—". Lookup is exact and case-sensitive. An unmapped code is lowercased, then
     * its first character is uppercased, with underscores kept: "EM_REVISAO" becomes "Em_revisao".
     * Kotlin's lowercase() and uppercase() ignore the device locale, so the fallback text is the
     * same on every device.
     */
    fun de(mapa: Map<String, String>, valor: String?): String =
        valor?.let { mapa[it] ?: it.lowercase().replaceFirstChar { c -> c.uppercase() } } ?: "—"
}
