/*
 * STAND-IN server (see Servidor.kt): cars and their family (veiculo_usuario), the km records, the
 * maintenance plan with its statuses and the suggested plan, services with their items and
 * attachments, fuel-ups with the measured consumption, and problems. Everything is computed from
 * the stored rows.
 */
package com.garsafen.garagem.stub

import java.text.Collator
import java.time.temporal.ChronoUnit
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class Veiculos(private val s: Servidor) {

    private val b get() = s.banco

    /** Os bytes de cada anexo (id do anexo → conteúdo), fora das linhas. */
    private val arquivos = mutableMapOf<Int, ByteArray>()

    fun registrar() {
        s.veiculos = this
        s.dados.aoCriar["veiculo"] = { p, carro -> criado(p, carro) }

        s.rota("GET", "veiculos") { p ->
            b.onde("veiculo_usuario", "usuario_id", p.uid).mapNotNull { b.achar("veiculo", it.opt("veiculo_id")) }
                .map { resumo(it, p.uid) }
                .sortedWith(compareBy({ -it.optInt("ativo") }, { it.optString("apelido").lowercase() })).emArray()
        }
        s.rota("GET", "veiculos/{id}") { p -> detalhe(carroDe(p), p.uid) }
        s.rota("POST", "veiculos/{id}/compartilhar") { p ->
            val carro = carroDe(p)
            val email = p.corpo.optString("email").trim()
            val u = b.linhas("usuario").firstOrNull { it.optString("email").equals(email, ignoreCase = true) }
                ?: throw Falha(404, "Não há conta com o e-mail $email. A pessoa precisa instalar o app e criar a conta.")
            if (b.onde("veiculo_usuario", "veiculo_id", carro.getInt("id")).any { it.optInt("usuario_id") == u.getInt("id") })
                throw Falha(409, "${u.optString("nome")} já tem acesso a este carro.")
            b.inserir("veiculo_usuario", JSONObject().put("veiculo_id", carro.getInt("id"))
                .put("usuario_id", u.getInt("id")).put("papel", "FAMILIA"))
            familia(carro).emArray()
        }
        s.rota("GET", "veiculos/{id}/sugestoes") { p -> sugestoes(carroDe(p)) }
        s.rota("POST", "veiculos/{id}/sugestoes/aplicar") { p -> aplicar(carroDe(p), p.corpo.optJSONArray("codigos") ?: JSONArray()) }

        s.rota("POST", "servicos/{id}/anexos") { p ->
            val servico = b.achar("servico", p.parte("id"))?.takeIf { s.dados.pode(p.uid, "servico", it) }
                ?: throw Falha(404, "Serviço não encontrado.")
            if (p.bytes.isEmpty()) throw Falha(400, "Arquivo vazio.")
            if (p.bytes.size > 60L * 1024 * 1024) throw Falha(413, "O arquivo passa de 60 MB.")
            val anexo = b.inserir("anexo", JSONObject().put("servico_id", servico.getInt("id"))
                .put("tipo", p.query["tipo"]?.takeIf { it.isNotBlank() } ?: "OUTRO")
                .put("legenda", p.query["legenda"]?.takeIf { it.isNotBlank() })
                .put("nome_original", p.query["nome"]?.takeIf { it.isNotBlank() } ?: "arquivo")
                .put("mime", p.tipo?.substringBefore(';')?.trim() ?: "application/octet-stream")
                .put("tamanho", p.bytes.size))
            arquivos[anexo.getInt("id")] = p.bytes
            anexo.copia()
        }
        s.rota("GET", "fotos/{id}") { p ->
            val anexo = b.achar("anexo", p.parte("id"))?.takeIf { s.dados.pode(p.uid, "anexo", it) }
                ?: throw Falha(404, "Anexo não encontrado.")
            Bruto(arquivos[anexo.getInt("id")] ?: ByteArray(0), anexo.optString("mime"))
        }
    }

    /** O carro do pedido, se a conta tem acesso a ele. */
    private fun carroDe(p: Pedido): JSONObject =
        b.achar("veiculo", p.parte("id"))?.takeIf { s.dados.pode(p.uid, "veiculo", it) } ?: throw Falha(404, "Carro não encontrado.")

    /**
     * Carro novo: quem cadastrou é o DONO, o km informado é o primeiro registro, e o plano é o
     * sugerido para o perfil ou a cópia do de outro carro da conta ([copiar_plano_de]).
     */
    private fun criado(p: Pedido, carro: JSONObject) {
        val id = carro.getInt("id")
        val origem = carro.texto("copiar_plano_de")?.let { o ->
            b.achar("veiculo", o)?.takeIf { s.dados.pode(p.uid, "veiculo", it) } ?: run {
                b.apagar("veiculo") { it.getInt("id") == id }
                throw Falha(403, "Sem acesso ao carro de onde copiar o plano.")
            }
        }
        carro.remove("copiar_plano_de")
        if (!carro.has("ativo")) carro.put("ativo", true)
        b.inserir("veiculo_usuario", JSONObject().put("veiculo_id", id).put("usuario_id", p.uid).put("papel", "DONO"))
        b.inserir("km_registro", JSONObject().put("veiculo_id", id).put("km", carro.numero("km_inicial") ?: 0.0)
            .put("data", carro.texto("data_inicial") ?: hoje().toString()))
        val itens = origem?.let { b.onde("plano_item", "veiculo_id", it.getInt("id")) } ?: sugeridos(carro)
        for (i in itens) {
            val novo = JSONObject().put("veiculo_id", id)
            for (k in listOf("servico", "acao", "intervalo_km", "intervalo_meses", "critico", "codigo")) novo.put(k, i.opt(k))
            b.inserir("plano_item", novo)
        }
    }

    /** O maior km registrado: o inicial, as atualizações, os abastecimentos e os serviços. */
    fun kmAtual(carro: JSONObject): Double =
        (listOfNotNull(carro.numero("km_inicial")) + listOf("km_registro", "abastecimento", "servico")
            .flatMap { t -> b.onde(t, "veiculo_id", carro.getInt("id")).mapNotNull { it.numero("km") } }).maxOrNull() ?: 0.0

    /** Linha da lista de carros da conta [uid] (id, apelido, marca, modelo, km_atual, saude, papel, ativo, plano_concluido...). */
    fun resumo(carro: JSONObject, uid: Int): JSONObject {
        val plano = itensDoPlano(carro).map { it.optString("status") }
        val id = carro.getInt("id")
        return carro.copia()
            .put("papel", b.onde("veiculo_usuario", "veiculo_id", id).firstOrNull { it.optInt("usuario_id") == uid }?.optString("papel"))
            .put("km_atual", kmAtual(carro).toLong())
            .put("saude", when {
                "VENCIDA" in plano -> "CRITICO"
                "PROXIMA" in plano || "SEM_HISTORICO" in plano -> "ATENCAO"
                else -> "EM_DIA"
            })
            .put("plano_concluido", if (plano.isEmpty()) 0 else plano.count { it != "SEM_HISTORICO" } * 100 / plano.size)
            .put("ativo", if (!carro.has("ativo") || carro.verdade("ativo")) 1 else 0)
            .put("consumo_medido_kml", abastecimentos(carro).second)
    }

    /**
     * Itens do plano do carro com o status calculado (servico, status, critico, km_restante, dias_restantes...).
     * A última vez é a mais recente entre a informada no item e os serviços com um item ligado a ele.
     * VENCIDA quando passou do km ou do tempo; PROXIMA a 1.000 km ou 30 dias; sem nenhuma vez, SEM_HISTORICO.
     */
    fun itensDoPlano(carro: JSONObject): List<JSONObject> {
        val km = kmAtual(carro)
        val servicos = b.onde("servico", "veiculo_id", carro.getInt("id"))
        val ordem = listOf("VENCIDA", "PROXIMA", "SEM_HISTORICO", "OK")
        return b.onde("plano_item", "veiculo_id", carro.getInt("id")).map { p ->
            val feitos = servicos.filter { sv -> b.onde("servico_item", "servico_id", sv.getInt("id")).any { it.optString("plano_item") == p.optString("id") } }
            val data = (listOfNotNull(diaDe(p.texto("ultima_data"))) + feitos.mapNotNull { diaDe(it.texto("data_servico")) }).maxOrNull()
            val ultimoKm = (listOfNotNull(p.numero("ultimo_km")) + feitos.mapNotNull { it.numero("km") }).maxOrNull()
            val venceKm = p.numero("intervalo_km")?.takeIf { it > 0 && ultimoKm != null }?.let { ultimoKm!! + it }
            val venceEm = p.numero("intervalo_meses")?.takeIf { it > 0 && data != null }?.let { data!!.plusMonths(it.toLong()) }
            val kmRestante = venceKm?.let { it - km }
            val dias = venceEm?.let { ChronoUnit.DAYS.between(hoje(), it) }
            val status = when {
                data == null && ultimoKm == null -> "SEM_HISTORICO"
                (kmRestante != null && kmRestante <= 0) || (dias != null && dias <= 0) -> "VENCIDA"
                (kmRestante != null && kmRestante <= 1000) || (dias != null && dias <= 30) -> "PROXIMA"
                else -> "OK"
            }
            p.copia().put("status", status).put("critico", p.verdade("critico"))
                .put("ultima_data", data?.toString()).put("ultimo_km", ultimoKm?.toLong())
                .put("vence_km", venceKm?.toLong()).put("vence_em", venceEm?.toString())
                .put("km_restante", kmRestante?.toLong()).put("dias_restantes", dias)
                .put("apelido", carro.optString("apelido"))
        }.sortedWith(compareBy<JSONObject> { ordem.indexOf(it.getString("status")) }
            .thenBy(Collator.getInstance(Locale("pt", "BR"))) { it.optString("servico") })
    }

    /**
     * Os abastecimentos, do mais recente ao mais antigo, com o valor e, nos de tanque cheio, o
     * consumo medido desde o tanque cheio anterior (km rodados / litros postos depois dele);
     * e o consumo médio de todas as medições (null sem dois tanques cheios).
     */
    fun abastecimentos(carro: JSONObject): Pair<List<JSONObject>, Double?> {
        val lista = b.onde("abastecimento", "veiculo_id", carro.getInt("id"))
            .sortedWith(compareBy({ it.numero("km") ?: 0.0 }, { it.getInt("id") })).map { it.copia() }
        var cheio: Double? = null
        var litros = 0.0
        var kmMedidos = 0.0
        var litrosMedidos = 0.0
        for (a in lista) {
            val l = a.numero("litros") ?: 0.0
            a.put("valor_total", a.numero("preco_litro")?.let { it * l })
            litros += l
            val km = a.numero("km") ?: continue
            if (!a.verdade("tanque_cheio")) continue
            if (cheio != null && km > cheio && litros > 0) {
                a.put("consumo_kml", (km - cheio) / litros)
                kmMedidos += km - cheio
                litrosMedidos += litros
            }
            cheio = km
            litros = 0.0
        }
        return lista.reversed() to (if (litrosMedidos > 0) kmMedidos / litrosMedidos else null)
    }

    /** Total de um serviço: mão de obra mais os itens (quantidade × preço unitário; sem quantidade, 1). */
    internal fun totalServico(sv: JSONObject, itens: List<JSONObject>): Double =
        (sv.numero("mao_obra") ?: 0.0) + itens.sumOf { (it.numero("quantidade") ?: 1.0) * (it.numero("preco_unit") ?: 0.0) }

    private fun servicoCompleto(sv: JSONObject): JSONObject {
        val itens = b.onde("servico_item", "servico_id", sv.getInt("id"))
        return sv.copia().put("itens", itens.emArray()).put("total", totalServico(sv, itens))
            .put("fotos", b.onde("anexo", "servico_id", sv.getInt("id")).emArray())
    }

    private fun familia(carro: JSONObject): List<JSONObject> =
        b.onde("veiculo_usuario", "veiculo_id", carro.getInt("id")).mapNotNull { m ->
            b.achar("usuario", m.opt("usuario_id"))?.let {
                JSONObject().put("usuario_id", it.getInt("id")).put("nome", it.optString("nome"))
                    .put("email", it.optString("email")).put("papel", m.optString("papel"))
            }
        }

    /**
     * Tudo do carro para a tela dele: o resumo, o plano com status, os serviços (itens, total e
     * anexos), os gastos por mês (preventiva/corretiva), os abastecimentos, os problemas e a família.
     */
    private fun detalhe(carro: JSONObject, uid: Int): JSONObject {
        val servicos = b.onde("servico", "veiculo_id", carro.getInt("id")).map { servicoCompleto(it) }
            .sortedWith(compareBy({ it.optString("data_servico") }, { it.getInt("id") })).reversed()
        val gastos = servicos.filter { diaDe(it.texto("data_servico")) != null }
            .groupBy { it.getString("data_servico").take(7) }.toSortedMap(reverseOrder()).map { (mes, lista) ->
                val corretiva = lista.filter { it.optString("tipo") == "CORRETIVA" }.sumOf { it.getDouble("total") }
                val total = lista.sumOf { it.getDouble("total") }
                JSONObject().put("ano_mes", mes).put("total", total).put("preventiva", total - corretiva).put("corretiva", corretiva)
            }
        val severidade = listOf("IMPEDITIVA", "ALTA", "MEDIA", "BAIXA")
        val pendencias = b.onde("pendencia", "veiculo_id", carro.getInt("id"))
            .sortedWith(compareBy({ it.verdade("resolvida") }, { severidade.indexOf(it.optString("severidade")) }, { -it.getInt("id") }))
        return resumo(carro, uid)
            .put("plano", itensDoPlano(carro).emArray())
            .put("servicos", servicos.emArray())
            .put("total_servicos", servicos.sumOf { it.getDouble("total") })
            .put("gastos", gastos.emArray())
            .put("abastecimentos", abastecimentos(carro).first.emArray())
            .put("pendencias", pendencias.emArray())
            .put("familia", familia(carro).emArray())
    }

    // --- plano sugerido --------------------------------------------------------------

    /**
     * O plano sugerido para o perfil do carro: combustível, câmbio, turbo, comando, idade, km e
     * uso. O uso severo encurta óleo, filtros e suspensão. Cada item tem um código, que liga o
     * item do plano à sugestão.
     */
    fun sugeridos(c: JSONObject): List<JSONObject> {
        val comb = c.texto("combustivel") ?: "FLEX"
        val eletrico = comb == "ELETRICO"
        val turbo = c.verdade("turbo")
        val severo = c.verdade("uso_severo")
        val comando = c.texto("comando") ?: "NAO_SEI"
        val velho = hoje().year - (c.numero("ano_modelo")?.toInt() ?: hoje().year) >= 10 || kmAtual(c) >= 150_000
        val out = mutableListOf<JSONObject>()
        fun item(codigo: String, nome: String, acao: String, km: Int?, meses: Int?, critico: Boolean, motivo: String) {
            out += JSONObject().put("codigo", codigo).put("item", nome).put("servico", nome).put("acao", acao)
                .put("km", km).put("meses", meses).put("intervalo_km", km).put("intervalo_meses", meses)
                .put("critico", critico).put("motivo", motivo)
        }
        val motivoUso = if (severo) "Uso severo: intervalo mais curto." else "Uso normal."
        if (!eletrico) {
            item("OLEO", "Óleo do motor e filtro", "TROCA", if (turbo || severo) 5000 else 10000, if (turbo || severo) 6 else 12, true,
                listOfNotNull("Motor turbo trabalha mais quente.".takeIf { turbo }, motivoUso).joinToString(" "))
            item("FILTRO_AR", "Filtro de ar do motor", "TROCA", if (severo) 7500 else 15000, if (severo) 6 else 12, false, motivoUso)
            val alcool = comb == "FLEX" || comb == "ETANOL"
            item("FILTRO_COMBUSTIVEL", "Filtro de combustível", "TROCA", (if (alcool) 10000 else 20000) / (if (severo) 2 else 1), 12, false,
                if (alcool) "Etanol pede o filtro mais vezes. $motivoUso" else motivoUso)
            if (comb != "DIESEL") item("VELAS", "Velas de ignição", "TROCA", if (alcool || turbo) 20000 else 30000, if (alcool || turbo) 24 else 36, false,
                if (alcool || turbo) "Etanol e turbo desgastam as velas mais cedo." else "Intervalo comum para motor a gasolina.")
            if (comando != "CORRENTE") item("CORREIA_DENTADA", "Correia dentada", "TROCA", 50000, 48, true,
                if (comando == "CORREIA") "Se romper, pode danificar o motor." else "Comando não informado: na dúvida, considera correia. Confirme no manual.")
            else item("CORRENTE", "Corrente de comando", "INSPECAO", 100000, null, false, "Corrente dura mais, mas pede inspeção de ruídos e folga.")
            item("ARREFECIMENTO", "Líquido de arrefecimento", "TROCA", 40000, if (velho) 12 else 24, false,
                if (velho) "Carro com mais de 10 anos ou 150.000 km: mangueiras e radiador pedem atenção." else "Intervalo comum.")
        }
        when (c.texto("tipo_cambio")) {
            "MANUAL" -> item("OLEO_CAMBIO", "Óleo do câmbio", "TROCA", 60000, 60, false, "Câmbio manual.")
            "CVT" -> item("OLEO_CAMBIO", "Fluido do câmbio CVT", "TROCA", 40000, 48, false, "O CVT é sensível ao fluido velho.")
            "AUTOMATICO", "AUTOMATIZADO", "DCT" -> item("OLEO_CAMBIO", "Óleo do câmbio automático", "TROCA", 60000, 48, false, "Câmbio automático ou de dupla embreagem.")
        }
        item("FILTRO_CABINE", "Filtro do ar-condicionado", "TROCA", if (severo) 10000 else 15000, if (severo) 6 else 12, false, motivoUso)
        item("FREIOS", "Pastilhas e discos de freio", "INSPECAO", 10000, 12, true, "Freio é item de segurança.")
        item("FLUIDO_FREIO", "Fluido de freio", "TROCA", null, 24, true, "O fluido absorve umidade com o tempo.")
        item("PNEUS", "Pneus: rodízio e calibragem", "INSPECAO", 10000, 6, true, "Pneu é item de segurança.")
        item("SUSPENSAO", "Suspensão, alinhamento e balanceamento", "INSPECAO", if (severo) 10000 else 20000, if (severo) 6 else 12, false,
            if (severo) "Ruas ruins e uso severo castigam a suspensão." else motivoUso)
        item("BATERIA", "Bateria", "INSPECAO", null, 12, false, "Teste da bateria uma vez por ano.")
        return out
    }

    /** Compara o plano do carro com o sugerido: NOVO, DIFERENTE, IGUAL ou REMOVER (item sugerido antes que não cabe mais). */
    private fun comparar(carro: JSONObject): List<JSONObject> {
        val plano = b.onde("plano_item", "veiculo_id", carro.getInt("id"))
        val sugeridos = sugeridos(carro)
        val lista = sugeridos.map { sg ->
            val atual = plano.firstOrNull { it.texto("codigo") == sg.getString("codigo") }
            val igual = atual != null && (atual.numero("intervalo_km")?.toInt() ?: 0) == sg.optInt("km") &&
                (atual.numero("intervalo_meses")?.toInt() ?: 0) == sg.optInt("meses") && atual.verdade("critico") == sg.getBoolean("critico")
            sg.put("situacao", if (atual == null) "NOVO" else if (igual) "IGUAL" else "DIFERENTE")
                .put("plano_item_id", atual?.getInt("id"))
                .put("atual_km", atual?.numero("intervalo_km")?.toInt()).put("atual_meses", atual?.numero("intervalo_meses")?.toInt())
        }
        val remover = plano.filter { p -> p.texto("codigo") != null && sugeridos.none { it.getString("codigo") == p.texto("codigo") } }.map { p ->
            JSONObject().put("codigo", p.getString("codigo")).put("situacao", "REMOVER").put("item", p.optString("servico"))
                .put("plano_item_id", p.getInt("id")).put("critico", p.verdade("critico"))
                .put("atual_km", p.numero("intervalo_km")?.toInt()).put("atual_meses", p.numero("intervalo_meses")?.toInt())
                .put("motivo", "Não se aplica ao perfil atual do carro.")
        }
        return lista + remover
    }

    private fun sugestoes(c: JSONObject): JSONObject {
        val perfil = listOfNotNull(
            (c.texto("combustivel") ?: "FLEX").lowercase().replaceFirstChar { it.uppercase() },
            c.texto("tipo_cambio")?.let { "câmbio " + it.lowercase() },
            "turbo".takeIf { c.verdade("turbo") },
            mapOf("CORREIA" to "correia dentada", "CORRENTE" to "corrente")[c.texto("comando")],
            c.texto("ano_modelo"),
            "%,d km".format(Locale.ROOT, kmAtual(c).toLong()).replace(',', '.'),
            if (c.verdade("uso_severo")) "uso severo" else "uso normal",
        ).joinToString(" · ")
        val faltando = listOfNotNull(
            "câmbio".takeIf { c.texto("tipo_cambio") == null },
            "comando do motor".takeIf { c.texto("comando") in setOf(null, "NAO_SEI") },
            "ano do modelo".takeIf { c.texto("ano_modelo") == null },
        )
        return JSONObject().put("perfil", perfil).put("faltando", JSONArray(faltando)).put("sugestoes", comparar(c).emArray())
    }

    /** Aplica as sugestões marcadas: cria as novas, ajusta as diferentes, apaga as que saem; as iguais são puladas. */
    private fun aplicar(carro: JSONObject, codigos: JSONArray): JSONObject {
        val sugestoes = comparar(carro)
        var criados = 0
        var atualizados = 0
        val puladas = JSONArray()
        for (i in 0 until codigos.length()) {
            val sg = sugestoes.firstOrNull { it.getString("codigo") == codigos.optString(i) }
            val item = sg?.opt("plano_item_id")?.let { b.achar("plano_item", it) }
            when (sg?.getString("situacao")) {
                "NOVO" -> {
                    b.inserir("plano_item", JSONObject().put("veiculo_id", carro.getInt("id")).put("codigo", sg.getString("codigo"))
                        .put("servico", sg.getString("item")).put("acao", sg.getString("acao"))
                        .put("intervalo_km", sg.opt("km")).put("intervalo_meses", sg.opt("meses")).put("critico", sg.getBoolean("critico")))
                    criados++
                }
                "DIFERENTE" -> {
                    item!!.put("intervalo_km", sg.opt("km")).put("intervalo_meses", sg.opt("meses")).put("critico", sg.getBoolean("critico"))
                    atualizados++
                }
                "REMOVER" -> { s.dados.apagar("plano_item", item!!); atualizados++ }
                else -> puladas.put(codigos.optString(i))
            }
        }
        return JSONObject().put("criados", criados).put("atualizados", atualizados).put("puladas", puladas)
    }
}
