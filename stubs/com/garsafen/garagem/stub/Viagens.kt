/*
 * STAND-IN server (see Servidor.kt): trips, days, legs, costs, checklist, readiness.
 * Everything is computed from the stored rows each time it is read (viagem, viagem_dia,
 * viagem_trecho, viagem_despesa, viagem_checklist) and from the car area's contract
 * (Veiculos.itensDoPlano, Veiculos.resumo) for the car chosen for the trip.
 */
package com.garsafen.garagem.stub

import java.time.temporal.ChronoUnit
import org.json.JSONObject
import kotlin.math.roundToInt

class Viagens(private val s: Servidor) {

    companion object {
        /** Velocidade média (km/h) por tipo de via, para o tempo de cada trecho. */
        val VELOCIDADE = mapOf("RODOVIA" to 80.0, "URBANO" to 30.0, "SERRA" to 50.0, "TERRA" to 30.0)
        /** Uma parada de 15 min a cada 2 h ao volante, e 15 min a cada abastecimento. */
        const val PARADA_MIN = 15
        const val DIRECAO_ENTRE_PARADAS_MIN = 120
        /** Alimentação por pessoa/dia quando a viagem não informa. */
        const val ALIMENTACAO_PADRAO = 150.0
        /** O ar-condicionado ligado aumenta o consumo em 10%. */
        const val FATOR_AR = 1.10
        /** Abastece antes de entrar nos últimos 15% do tanque. */
        const val RESERVA = 0.15
        /** Preço do litro quando não há o previsto nem um abastecimento do carro. */
        const val PRECO_PADRAO = 6.0

        /** Mudanças de status permitidas. */
        val TRANSICOES = mapOf(
            "PLANEJAMENTO" to setOf("APROVADA", "CANCELADA"),
            "APROVADA" to setOf("EM_ANDAMENTO", "CANCELADA"),
            "EM_ANDAMENTO" to setOf("CONCLUIDA"),
        )

        /** O checklist com que toda viagem começa: categoria, item, obrigatório. */
        val CHECKLIST_INICIAL = listOf(
            Triple("DOCUMENTOS", "CNH e documento do carro (CRLV)", true),
            Triple("VEICULO", "Calibrar os pneus e o estepe", true),
            Triple("VEICULO", "Conferir óleo, água e fluido de freio", true),
            Triple("SEGURANCA", "Triângulo, macaco e chave de roda", true),
            Triple("RESERVAS", "Confirmar as hospedagens", false),
            Triple("BAGAGEM", "Remédios e carregadores", false),
            Triple("DIGITAL", "Baixar os mapas para usar sem internet", false),
        )
    }

    private val b get() = s.banco

    fun registrar() {
        s.viagens = this
        s.dados.aoCriar["viagem"] = { _, v ->
            val ini = diaDe(v.texto("data_inicio")); val fim = diaDe(v.texto("data_fim"))
            if (ini == null || fim == null || fim.isBefore(ini)) {
                b.apagar("viagem") { it.getInt("id") == v.getInt("id") }
                throw Falha(400, "A volta precisa ser depois da ida.")
            }
            if (v.texto("status") == null) v.put("status", "PLANEJAMENTO")
            alinharDias(v)
            for ((cat, item, obrig) in CHECKLIST_INICIAL)
                b.inserir("viagem_checklist", JSONObject().put("viagem_id", v.getInt("id")).put("categoria", cat)
                    .put("item", item).put("obrigatorio", obrig).put("concluido", false))
        }
        s.dados.aoAlterar["viagem"] = { _, v -> alinharDias(v) }
        // Um dia novo entra depois do último e estende a volta da viagem.
        s.dados.aoCriar["viagem_dia"] = { _, d ->
            val v = b.achar("viagem", d.opt("viagem_id"))!!
            val ultimo = b.onde("viagem_dia", "viagem_id", v.getInt("id")).filter { it !== d }.maxOfOrNull { it.optInt("dia_num") } ?: 0
            val ini = diaDe(v.texto("data_inicio"))
            if (d.optInt("dia_num") == 0) d.put("dia_num", ultimo + 1)
            if (ini != null) {
                val data = ini.plusDays(d.optInt("dia_num") - 1L)
                d.put("data", data.toString())
                if (diaDe(v.texto("data_fim"))?.isBefore(data) != false) v.put("data_fim", data.toString())
            }
        }

        s.rota("GET", "viagens") { p ->
            b.onde("viagem", "usuario_id", p.uid)
                .sortedWith(compareBy({ it.optString("status") in setOf("CONCLUIDA", "CANCELADA") }, { it.optString("data_inicio") }))
                .map { resumo(it) }.emArray()
        }
        s.rota("GET", "viagens/{id}") { p -> detalhe(daConta(p)) }
        s.rota("POST", "viagens/{id}/status") { p ->
            val v = daConta(p)
            val atual = v.optString("status", "PLANEJAMENTO")
            val novo = p.corpo.optString("status")
            if (novo !in TRANSICOES[atual].orEmpty()) throw Falha(409, "Esta viagem não pode passar para esse status.")
            if (novo == "EM_ANDAMENTO") {
                val pr = detalhe(v).getJSONObject("prontidao")
                if (pr.optString("status") == "BLOQUEADA") throw Falha(409, "A viagem está bloqueada: ${pr.optString("motivo")}")
            }
            v.put("status", novo)
            resumo(v)
        }
    }

    private fun daConta(p: Pedido): JSONObject =
        b.achar("viagem", p.parte("id"))?.takeIf { s.dados.pode(p.uid, "viagem", it) } ?: throw Falha(404, "Viagem não encontrada.")

    /** Um dia por data, de data_inicio a data_fim: cria os que faltam, acerta as datas e apaga os que sobram. */
    private fun alinharDias(v: JSONObject) {
        val ini = diaDe(v.texto("data_inicio")) ?: return
        val fim = diaDe(v.texto("data_fim"))?.takeIf { !it.isBefore(ini) } ?: return
        val n = (ChronoUnit.DAYS.between(ini, fim) + 1).toInt()
        val dias = b.onde("viagem_dia", "viagem_id", v.getInt("id"))
        for (num in 1..n) {
            val data = ini.plusDays(num - 1L).toString()
            dias.firstOrNull { it.optInt("dia_num") == num }?.put("data", data)
                ?: b.inserir("viagem_dia", JSONObject().put("viagem_id", v.getInt("id")).put("dia_num", num).put("data", data))
        }
        dias.filter { it.optInt("dia_num") > n }.forEach { s.dados.apagar("viagem_dia", it) }
    }

    /** Linha da lista de viagens (id, titulo, datas, veiculo_apelido, status, status_prontidao, motivo, km_total_est, total_previsto). */
    fun resumo(viagem: JSONObject): JSONObject {
        val d = detalhe(viagem)
        val v = d.getJSONObject("viagem")
        val r = JSONObject()
        for (k in listOf("id", "titulo", "data_inicio", "data_fim", "veiculo_id", "veiculo_apelido", "status", "km_total_est", "total_previsto"))
            r.put(k, v.opt(k))
        return r.put("status_prontidao", d.getJSONObject("prontidao").opt("status")).put("motivo", d.getJSONObject("prontidao").opt("motivo"))
    }

    /** A viagem inteira: {viagem, prontidao, dias (com trechos), custos, categorias, checklist, despesas, manutencao}. */
    fun detalhe(viagem: JSONObject): JSONObject {
        val v = viagem.copia()
        val id = v.getInt("id")
        val carro = b.achar("veiculo", v.opt("veiculo_id"))
        val alertas = mutableListOf<String>()

        // Consumo: o medido pelo carro, senão o de estrada do cadastro; o ar-condicionado aumenta.
        val medido = carro?.let { s.veiculos.resumo(it, v.optInt("usuario_id")).numero("consumo_medido_kml") }
        val consumoBase = medido ?: carro?.numero("consumo_rodovia_kml")?.takeIf { it > 0 }
        if (consumoBase == null) alertas += "O carro não tem consumo informado: o combustível ficou fora da conta."
        val consumo = consumoBase?.let { if (v.verdade("ar_condicionado")) it / FATOR_AR else it }
        val autonomia = carro?.numero("tanque_litros")?.takeIf { it > 0 }?.let { t -> consumo?.let { t * it * (1 - RESERVA) } }

        // Dias e trechos em ordem, com as estimativas de tempo e onde abastecer.
        var desdeAbastecer = 0.0
        var semDistancia = 0
        val dias = b.onde("viagem_dia", "viagem_id", id).sortedBy { it.optInt("dia_num") }.map { dia ->
            val trechos = b.onde("viagem_trecho", "dia_id", dia.getInt("id")).sortedBy { it.getInt("id") }.map { t ->
                val km = t.numero("distancia_km") ?: 0.0
                if (km <= 0) semDistancia++
                val vel = VELOCIDADE[t.texto("tipo_via")] ?: VELOCIDADE.getValue("RODOVIA")
                val abastecer = autonomia != null && km > 0 && desdeAbastecer + km > autonomia
                desdeAbastecer = if (abastecer) km else desdeAbastecer + km
                t.copia().put("tempo_min_est", (km / vel * 60).roundToInt()).put("abastecer", abastecer)
            }
            val direcao = trechos.sumOf { it.getInt("tempo_min_est") }
            val paradas = direcao / DIRECAO_ENTRE_PARADAS_MIN + trechos.count { it.getBoolean("abastecer") }
            dia.copia().put("trechos", trechos.emArray()).put("km_dia_est", trechos.sumOf { it.numero("distancia_km") ?: 0.0 })
                .put("tempo_direcao_min_est", direcao).put("tempo_total_min_est", direcao + paradas * PARADA_MIN)
        }
        val kmTotal = dias.sumOf { it.getDouble("km_dia_est") }
        if (dias.none { it.getJSONArray("trechos").length() > 0 }) alertas += "Sem trechos no roteiro ainda: combustível e pedágios entram quando você adicionar os trechos."
        else if (semDistancia > 0) alertas += "$semDistancia trecho(s) sem distância ficaram fora da conta."
        if (carro != null && autonomia == null && kmTotal > 0) alertas += "Sem o tamanho do tanque, o app não sabe onde abastecer."

        // Preço do litro: o previsto na viagem, senão o do último abastecimento do carro.
        val preco = v.numero("preco_litro_previsto")?.takeIf { it > 0 } ?: carro?.let { ultimoPreco(it) } ?: PRECO_PADRAO.also {
            if (kmTotal > 0 && consumo != null) alertas += "Sem preço do combustível nem abastecimento registrado: estimado em R$ 6,00 o litro."
        }
        val litros = consumo?.let { kmTotal / it } ?: 0.0
        val pessoas = v.numero("pessoas")?.toInt()?.takeIf { it > 0 } ?: 1
        val alimentacaoDia = v.numero("alimentacao_pessoa_dia") ?: ALIMENTACAO_PADRAO.also {
            alertas += "Alimentação estimada em R$ 150 por pessoa por dia."
        }
        val despesas = b.onde("viagem_despesa", "viagem_id", id).sortedWith(compareBy({ it.optString("data") }, { it.getInt("id") }))
        val previsto = linkedMapOf(
            "COMBUSTIVEL" to litros * preco,
            "PEDAGIO" to dias.sumOf { d -> d.getJSONArray("trechos").let { a -> (0 until a.length()).sumOf { a.getJSONObject(it).numero("pedagio_valor") ?: 0.0 } } },
            "HOSPEDAGEM" to dias.sumOf { it.numero("hospedagem_valor") ?: 0.0 },
            "ALIMENTACAO" to alimentacaoDia * pessoas * dias.size,
        )
        val realizado = despesas.groupBy { it.texto("categoria") ?: "OUTROS" }.mapValues { (_, l) -> l.sumOf { it.numero("valor") ?: 0.0 } }
        val categorias = (previsto.keys + realizado.keys).distinct().map { c ->
            JSONObject().put("categoria", c).put("previsto", previsto[c] ?: 0.0).put("realizado", realizado[c] ?: 0.0)
        }
        val totalPrevisto = previsto.values.sum()
        val custos = JSONObject().put("total_previsto", totalPrevisto).put("total_realizado", realizado.values.sum())
            .put("previsto_por_pessoa", totalPrevisto / pessoas).put("pessoas", pessoas)
            .put("litros_est", litros).put("preco_litro", preco).put("consumo_kml", consumo)
        v.numero("orcamento_total")?.let { custos.put("orcamento_total", it).put("folga_orcamento", it - totalPrevisto) }

        val checklist = b.onde("viagem_checklist", "viagem_id", id)
            .sortedWith(compareBy({ CHECKLIST_INICIAL.indexOfFirst { c -> c.first == it.optString("categoria") }.let { i -> if (i < 0) 99 else i } }, { it.getInt("id") }))
        val manutencao = carro?.let { paraViagem(it, v, kmTotal) }.orEmpty()
        val prontidao = prontidao(manutencao, checklist)

        v.put("veiculo_apelido", carro?.opt("apelido")).put("km_total_est", kmTotal).put("total_previsto", totalPrevisto)
            .put("dias_total", dias.size).put("alertas_calculo", alertas.joinToString(" ").ifEmpty { null })
        return JSONObject().put("viagem", v).put("prontidao", prontidao).put("dias", dias.emArray()).put("custos", custos)
            .put("categorias", categorias.emArray()).put("checklist", checklist.map { it.copia() }.emArray())
            .put("despesas", despesas.map { it.copia() }.emArray()).put("manutencao", manutencao.emArray())
    }

    /** Preço do litro no último abastecimento do carro, se houver. */
    private fun ultimoPreco(carro: JSONObject): Double? = b.onde("abastecimento", "veiculo_id", carro.getInt("id"))
        .sortedWith(compareBy({ it.optString("data") }, { it.getInt("id") })).lastOrNull()?.let { a ->
            a.numero("preco_litro") ?: a.numero("litros")?.takeIf { it > 0 }?.let { l -> (a.numero("valor_total") ?: a.numero("valor"))?.div(l) }
        }?.takeIf { it > 0 }

    /**
     * Itens do plano do carro que pesam na viagem, com a situacao (VENCIDA, SEM_HISTORICO, VENCE_NA_VIAGEM)
     * e o impacto: BLOQUEIA para um item crítico vencido, ATENCAO para os demais.
     */
    private fun paraViagem(carro: JSONObject, v: JSONObject, kmTotal: Double): List<JSONObject> {
        val diasAteVolta = diaDe(v.texto("data_fim"))?.let { ChronoUnit.DAYS.between(hoje(), it).toDouble() }
        return s.veiculos.itensDoPlano(carro).mapNotNull { i ->
            val situacao = when {
                i.optString("status") == "VENCIDA" -> "VENCIDA"
                i.optString("status") == "SEM_HISTORICO" -> "SEM_HISTORICO"
                i.numero("km_restante")?.let { it <= kmTotal } == true -> "VENCE_NA_VIAGEM"
                diasAteVolta != null && i.numero("dias_restantes")?.let { it <= diasAteVolta } == true -> "VENCE_NA_VIAGEM"
                else -> return@mapNotNull null
            }
            i.copia().put("situacao", situacao)
                .put("impacto", if (situacao == "VENCIDA" && i.verdade("critico")) "BLOQUEIA" else "ATENCAO")
        }
    }

    /** PRONTA, ATENCAO (carro ou checklist obrigatório pendente) ou BLOQUEADA (item crítico vencido), com o motivo. */
    private fun prontidao(manutencao: List<JSONObject>, checklist: List<JSONObject>): JSONObject {
        val bloqueia = manutencao.filter { it.optString("impacto") == "BLOQUEIA" }
        if (bloqueia.isNotEmpty())
            return JSONObject().put("status", "BLOQUEADA")
                .put("motivo", "Item crítico vencido: " + bloqueia.joinToString(", ") { it.optString("servico") })
        val pendentes = checklist.count { it.verdade("obrigatorio") && !it.verdade("concluido") }
        val motivos = listOfNotNull(
            manutencao.count { it.optString("situacao") == "VENCIDA" }.takeIf { it > 0 }?.let { "$it item(ns) vencido(s) no carro" },
            manutencao.count { it.optString("situacao") == "SEM_HISTORICO" }.takeIf { it > 0 }?.let { "$it item(ns) do carro sem histórico" },
            manutencao.count { it.optString("situacao") == "VENCE_NA_VIAGEM" }.takeIf { it > 0 }?.let { "$it item(ns) do carro vencem durante a viagem" },
            pendentes.takeIf { it > 0 }?.let { "$it item(ns) obrigatório(s) do checklist pendente(s)" },
        )
        return if (motivos.isEmpty()) JSONObject().put("status", "PRONTA").put("motivo", "Carro e checklist em dia")
        else JSONObject().put("status", "ATENCAO").put("motivo", motivos.joinToString("; "))
    }
}
