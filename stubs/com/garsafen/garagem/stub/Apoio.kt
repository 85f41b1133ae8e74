/*
 * STAND-IN server (see Servidor.kt): the support area — the dashboard (painel) that the Painel
 * tab and the reminders read, parts with their quotations, suppliers, the data export and the
 * published version of the app (versao.json at the server root and its APK) that AppUpdate
 * reads. The administrator's pages are in Admin.kt. Everything is computed from the stored rows.
 */
package com.garsafen.garagem.stub

import org.json.JSONObject

class Apoio(private val s: Servidor) {

    companion object {
        /** Viagens que ainda vão acontecer ou estão acontecendo. */
        val ABERTAS = setOf("PLANEJAMENTO", "APROVADA", "EM_ANDAMENTO")
        /** Tabela onde fica a versão publicada (some com o resto em [Servidor.limpar]). */
        const val PUBLICADA = "versao_publicada"
    }

    private val b get() = s.banco

    fun registrar() {
        Admin(s).registrar()
        s.rota("GET", "painel") { p -> painel(p.uid) }
        s.rota("GET", "pecas") { p ->
            b.onde("peca", "usuario_id", p.uid).sortedBy { it.optString("descricao").lowercase() }.map { peca(it) }.emArray()
        }
        s.rota("GET", "fornecedores") { p ->
            b.onde("fornecedor", "usuario_id", p.uid).sortedBy { it.optString("nome").lowercase() }.map { it.copia() }.emArray()
        }
        s.rota("GET", "exportar") { p -> exportar(p.conta!!) }
        // fora do envelope: o AppUpdate lê o JSON puro e os bytes do pacote
        s.rota("GET", "versao.json", publica = true) {
            val v = b.linhas(PUBLICADA).lastOrNull() ?: throw Falha(404, "Nenhuma versão publicada.")
            val o = JSONObject().put("codigo", v.getInt("codigo")).put("nome", v.getString("nome"))
                .put("novidades", v.optString("novidades")).put("apk", v.getString("apk"))
            Bruto(o.toString().toByteArray(), "application/json")
        }
        s.rota("GET", "apk/{arquivo}", publica = true) { p ->
            val v = b.linhas(PUBLICADA).lastOrNull()?.takeIf { it.getString("apk") == "apk/" + p.parte("arquivo") }
                ?: throw Falha(404, "Pacote não encontrado.")
            Bruto(v.get("bytes") as ByteArray, "application/vnd.android.package-archive")
        }
    }

    /** Os carros ativos, as viagens em aberto, a manutenção que pede atenção e o que a conta já fez. */
    private fun painel(uid: Int): JSONObject {
        val carros = b.carrosDe(uid)
        val planos = carros.associate { it.getInt("id") to s.veiculos.itensDoPlano(it) }
        val ativos = carros.filter { it.emUso() }
        val viagens = b.onde("viagem", "usuario_id", uid)
        val manutencao = ativos.flatMap { c ->
            planos.getValue(c.getInt("id")).filter { it.optString("status") in setOf("VENCIDA", "PROXIMA") }.map {
                JSONObject().put("veiculo_id", c.getInt("id")).put("apelido", c.optString("apelido"))
                    .put("servico", it.optString("servico")).put("status", it.optString("status"))
            }
        }.sortedBy { if (it.optString("status") == "VENCIDA") 0 else 1 }
        val resumo = JSONObject()
            .put("veiculos", carros.size)
            .put("itens_com_historico", planos.values.flatten().count { it.texto("status").let { st -> st != null && st != "SEM_HISTORICO" } })
            .put("servicos", carros.sumOf { b.onde("servico", "veiculo_id", it.getInt("id")).size })
            .put("viagens", viagens.size)
        return JSONObject()
            .put("veiculos", ativos.map { s.veiculos.resumo(it, uid) }.emArray())
            .put("viagens", viagens.map { s.viagens.resumo(it) }.filter { (it.texto("status") ?: "PLANEJAMENTO") in ABERTAS }
                .sortedBy { it.optString("data_inicio") }.emArray())
            .put("manutencao", manutencao.emArray())
            .put("resumo", resumo)
    }

    /** A peça com as cotações (mais novas primeiro) e o menor preço entre elas. */
    private fun peca(p: JSONObject): JSONObject {
        val cotacoes = b.onde("cotacao", "peca_id", p.getInt("id"))
            .sortedWith(compareByDescending<JSONObject> { it.optString("data_cotacao") }.thenByDescending { it.getInt("id") })
        val melhor = cotacoes.filter { it.numero("preco_unit") != null }.minByOrNull { it.numero("preco_unit")!! }
        return p.copia().put("cotacoes", cotacoes.map { it.copia() }.emArray())
            .put("melhor_preco", melhor?.numero("preco_unit") ?: JSONObject.NULL)
            .put("melhor_fornecedor", melhor?.texto("fornecedor") ?: JSONObject.NULL)
    }

    /** Cópia de tudo o que a conta tem ou alcança, sem os campos da senha. */
    private fun exportar(u: JSONObject): JSONObject {
        val uid = u.getInt("id")
        val conta = u.copia().apply { listOf("senha_hash", "sal", "codigo", "codigo_ate").forEach { remove(it) } }
        val dela = { t: String -> b.onde(t, "usuario_id", uid).map { arvore(t, it) }.emArray() }
        return JSONObject().put("exportado_em", agora()).put("usuario", conta)
            .put("veiculos", b.carrosDe(uid).map { arvore("veiculo", it) }.emArray())
            .put("viagens", dela("viagem")).put("pecas", dela("peca")).put("fornecedores", dela("fornecedor"))
    }

    /** A linha com as linhas filhas (conforme [Dados.PAIS]), numa lista com o nome da tabela filha. */
    private fun arvore(tabela: String, linha: JSONObject): JSONObject {
        val o = linha.copia()
        Dados.PAIS.forEach { (filha, pai) ->
            if (pai?.second == tabela) o.put(filha, b.onde(filha, pai.first, linha.getInt("id")).map { arvore(filha, it) }.emArray())
        }
        return o
    }
}

/** Os carros que a conta [uid] alcança (dela ou da família), na ordem em que foram criados. */
fun Banco.carrosDe(uid: Int): List<JSONObject> =
    onde("veiculo_usuario", "usuario_id", uid).mapNotNull { achar("veiculo", it.opt("veiculo_id")) }.distinct().sortedBy { it.getInt("id") }

/** Carro em uso (sem o campo, está em uso). */
fun JSONObject.emUso(): Boolean = !has("ativo") || isNull("ativo") || verdade("ativo")

/**
 * Publica a versão [nome] (código [codigo]) com as [novidades] e o pacote [apk]: é o que
 * `versao.json` e `apk/...` servem ao AppUpdate. Ajuste do stand-in (os testes e o comando de
 * início o chamam); sem publicação, ambos respondem 404.
 */
fun Servidor.publicar(codigo: Int, nome: String, novidades: String, apk: ByteArray) = synchronized(banco) {
    banco.apagar(Apoio.PUBLICADA) { true }
    banco.inserir(Apoio.PUBLICADA, JSONObject().put("codigo", codigo).put("nome", nome).put("novidades", novidades)
        .put("apk", "apk/garagem-$nome.apk").put("bytes", apk))
}
