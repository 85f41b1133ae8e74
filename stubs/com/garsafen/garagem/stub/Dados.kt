/*
 * STAND-IN server (see Servidor.kt): the generic dados/{tabela} writes. Each row belongs to an
 * account (usuario_id), to a car's family (veiculo_id) or to a parent row; a row of another
 * account is refused.
 */
package com.garsafen.garagem.stub

import org.json.JSONObject

class Dados(private val s: Servidor) {

    companion object {
        /** Tabela → (campo que aponta ao pai, tabela do pai); null = pertence à conta (usuario_id). */
        val PAIS: Map<String, Pair<String, String>?> = mapOf(
            "veiculo" to null,
            "veiculo_usuario" to ("veiculo_id" to "veiculo"),
            "km_registro" to ("veiculo_id" to "veiculo"),
            "servico" to ("veiculo_id" to "veiculo"),
            "abastecimento" to ("veiculo_id" to "veiculo"),
            "plano_item" to ("veiculo_id" to "veiculo"),
            "pendencia" to ("veiculo_id" to "veiculo"),
            "servico_item" to ("servico_id" to "servico"),
            "anexo" to ("servico_id" to "servico"),
            "viagem" to null,
            "viagem_dia" to ("viagem_id" to "viagem"),
            "viagem_trecho" to ("dia_id" to "viagem_dia"),
            "viagem_despesa" to ("viagem_id" to "viagem"),
            "viagem_checklist" to ("viagem_id" to "viagem"),
            "peca" to null,
            "cotacao" to ("peca_id" to "peca"),
            "fornecedor" to null,
        )

        /** Tabelas cuja exclusão pede a senha da conta no corpo. */
        val COM_SENHA = setOf("veiculo")
    }

    /** Depois de criar/alterar uma linha (ex.: o plano de um carro novo); pode mudar a resposta. */
    val aoCriar = mutableMapOf<String, (Pedido, JSONObject) -> Unit>()
    val aoAlterar = mutableMapOf<String, (Pedido, JSONObject) -> Unit>()

    private val b get() = s.banco

    fun registrar() {
        s.dados = this
        s.rota("POST", "dados/{tabela}") { p ->
            val tabela = tabela(p)
            val linha = JSONObject()
            p.corpo.keys().forEach { k -> if (k != "id" && k != "usuario_id") linha.put(k, p.corpo.get(k)) }
            val pai = PAIS[tabela]
            if (pai == null) linha.put("usuario_id", p.uid)
            else if (b.achar(pai.second, linha.opt(pai.first))?.let { pode(p.uid, pai.second, it) } != true)
                throw Falha(403, "Sem acesso a este registro.")
            b.inserir(tabela, linha)
            aoCriar[tabela]?.invoke(p, linha)
            linha.copia()
        }
        s.rota("PATCH", "dados/{tabela}/{id}") { p ->
            val tabela = tabela(p)
            val linha = linhaDe(p, tabela)
            p.corpo.keys().forEach { k -> if (k !in setOf("id", "usuario_id", "veiculo_id", "servico_id", "viagem_id")) linha.put(k, p.corpo.get(k)) }
            aoAlterar[tabela]?.invoke(p, linha)
            linha.copia()
        }
        s.rota("DELETE", "dados/{tabela}/{id}") { p ->
            val tabela = tabela(p)
            val linha = linhaDe(p, tabela)
            if (tabela in COM_SENHA && !Contas.confere(p.conta!!, p.corpo.optString("senha")))
                throw Falha(403, "Senha incorreta.")
            if (tabela == "veiculo" && b.onde("veiculo_usuario", "veiculo_id", linha.getInt("id"))
                    .none { it.optInt("usuario_id") == p.uid && it.optString("papel") == "DONO" })
                throw Falha(403, "Só o dono pode excluir o carro.")
            apagar(tabela, linha)
            null
        }
    }

    private fun tabela(p: Pedido): String = p.parte("tabela").also {
        if (it !in PAIS) throw Falha(404, "Tabela desconhecida: $it")
    }

    /** A linha do pedido, se a conta tem acesso a ela. */
    private fun linhaDe(p: Pedido, tabela: String): JSONObject =
        b.achar(tabela, p.parte("id"))?.takeIf { pode(p.uid, tabela, it) } ?: throw Falha(404, "Registro não encontrado.")

    /** A conta [uid] alcança a [linha]: é dela, da família do carro ou de um pai dela. */
    fun pode(uid: Int, tabela: String, linha: JSONObject): Boolean {
        if (tabela == "veiculo") return b.onde("veiculo_usuario", "veiculo_id", linha.getInt("id")).any { it.optInt("usuario_id") == uid }
        val pai = PAIS[tabela] ?: return linha.optInt("usuario_id") == uid
        return b.achar(pai.second, linha.opt(pai.first))?.let { pode(uid, pai.second, it) } == true
    }

    /** Apaga a linha e, em cascata, as que dependem dela. */
    fun apagar(tabela: String, linha: JSONObject) {
        PAIS.forEach { (filha, pai) ->
            if (pai?.second == tabela) b.onde(filha, pai.first, linha.getInt("id")).toList().forEach { apagar(filha, it) }
        }
        b.apagar(tabela) { it.optInt("id") == linha.getInt("id") }
    }
}
