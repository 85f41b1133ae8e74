/*
 * STAND-IN server (see Servidor.kt): the administrator's pages — the overview of the whole
 * system, the accounts, one account's page with its actions (block, unblock, make or remove
 * admin, end its sessions, delete it with the administrator's password) and the log of what
 * the administrators did. Only the accounts in Servidor.admins get in; the others get 403.
 */
package com.garsafen.garagem.stub

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Registers the admin routes on the Servidor. Each route first resolves the requesting account
 * through exigir, which relies on Contas.admin: an account is an admin when its lowercased e-mail
 * is in s.admins, so admin status lives in that set rather than on the usuario row. The reads are
 * built from rows of s.banco. The account list comes newest id first, and the ficha caps services
 * and attachments at 20 each. Every write goes through agir, which refuses the admin's own account
 * and applies the action. Only after the action succeeds does it insert an admin_registro row, so
 * an unknown action or a wrong password throws before anything is logged.
 */
class Admin(private val s: Servidor) {

    private val b get() = s.banco
    private val contas = Contas(s)

    fun registrar() {
        s.rota("GET", "admin/resumo") { p -> exigir(p); resumo() }
        s.rota("GET", "admin/usuarios") { p ->
            exigir(p)
            b.linhas("usuario").sortedByDescending { it.getInt("id") }.map { linha(it) }.emArray()
        }
        s.rota("GET", "admin/usuarios/{id}") { p -> exigir(p); ficha(alvo(p)) }
        s.rota("POST", "admin/usuarios/{id}/acao") { p -> agir(p, p.corpo.optString("acao")) }
        s.rota("DELETE", "admin/usuarios/{id}") { p -> agir(p, "excluir") }
        s.rota("GET", "admin/registros") { p ->
            exigir(p)
            b.linhas("admin_registro").sortedByDescending { it.getInt("id") }.map { it.copia() }.emArray()
        }
    }

    /** A conta do pedido, se for de administrador. */
    private fun exigir(p: Pedido): JSONObject =
        p.conta!!.takeIf { contas.admin(it) } ?: throw Falha(403, "Só administradores têm acesso.")

    private fun alvo(p: Pedido): JSONObject = b.achar("usuario", p.parte("id")) ?: throw Falha(404, "Conta não encontrada.")

    private fun recente(quando: String?, dias: Long): Boolean =
        quando != null && quando >= LocalDateTime.now().minusDays(dias).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    private fun resumo(): JSONObject {
        val us = b.linhas("usuario")
        return JSONObject()
            .put("usuarios", us.size)
            .put("novos_7d", us.count { recente(it.texto("criado_em"), 7) })
            .put("ativos_7d", us.count { recente(it.texto("ultimo_acesso"), 7) })
            .put("novos_30d", us.count { recente(it.texto("criado_em"), 30) })
            .put("ativos_30d", us.count { recente(it.texto("ultimo_acesso"), 30) })
            .put("usuarios_bloqueados", us.count { !it.optBoolean("ativo", true) })
            .put("veiculos", b.linhas("veiculo").size)
            .put("servicos", b.linhas("servico").size)
            .put("viagens", b.linhas("viagem").size)
            .put("abastecimentos", b.linhas("abastecimento").size)
            .put("anexos", b.linhas("anexo").size)
            .put("anexos_bytes", b.linhas("anexo").sumOf { it.numero("tamanho") ?: 0.0 })
    }

    private fun servicosDe(uid: Int) = b.carrosDe(uid).flatMap { b.onde("servico", "veiculo_id", it.getInt("id")) }

    /** A conta como a lista mostra: dados, selos e o uso. */
    private fun linha(u: JSONObject): JSONObject {
        val uid = u.getInt("id")
        return JSONObject().put("id", uid).put("nome", u.optString("nome")).put("email", u.optString("email"))
            .put("admin", contas.admin(u)).put("ativo", u.optBoolean("ativo", true))
            .put("criado_em", u.optString("criado_em")).put("ultimo_acesso", u.texto("ultimo_acesso") ?: JSONObject.NULL)
            .put("veiculos", b.carrosDe(uid).size).put("servicos", servicosDe(uid).size)
            .put("viagens", b.onde("viagem", "usuario_id", uid).size)
    }

    /** A ficha da conta: o perfil, os carros, os serviços, as viagens, os anexos e os aparelhos. */
    private fun ficha(u: JSONObject): JSONObject {
        val uid = u.getInt("id")
        val carros = b.carrosDe(uid)
        val apelido = { id: Any? -> b.achar("veiculo", id)?.texto("apelido") ?: JSONObject.NULL }
        // uma "garagem" é um carro com mais alguém da família
        val familias = carros.count { c -> b.onde("veiculo_usuario", "veiculo_id", c.getInt("id")).any { it.optInt("usuario_id") != uid } }
        val servicos = servicosDe(uid).sortedByDescending { it.optString("data_servico") }
        val anexos = servicos.flatMap { sv -> b.onde("anexo", "servico_id", sv.getInt("id")).map { it to sv } }
            .sortedByDescending { it.first.getInt("id") }
        return JSONObject()
            .put("usuario", linha(u).put("familias", familias))
            .put("veiculos", carros.map { s.veiculos.resumo(it, uid) }.emArray())
            .put("servicos", servicos.take(20).map { sv ->
                val itens = b.onde("servico_item", "servico_id", sv.getInt("id"))
                JSONObject().put("id", sv.getInt("id")).put("descricao", sv.optString("descricao"))
                    .put("apelido", apelido(sv.opt("veiculo_id"))).put("data_servico", sv.opt("data_servico") ?: JSONObject.NULL)
                    .put("km", sv.opt("km") ?: JSONObject.NULL)
                    .put("total", sv.numero("total") ?: s.veiculos.totalServico(sv, itens))
                    .put("anexos", b.onde("anexo", "servico_id", sv.getInt("id")).size)
            }.emArray())
            .put("viagens", b.onde("viagem", "usuario_id", uid).sortedByDescending { it.optString("data_inicio") }.map { v ->
                JSONObject().put("id", v.getInt("id")).put("titulo", v.optString("titulo")).put("apelido", apelido(v.opt("veiculo_id")))
                    .put("data_inicio", v.opt("data_inicio") ?: JSONObject.NULL).put("data_fim", v.opt("data_fim") ?: JSONObject.NULL)
                    .put("status", v.texto("status") ?: "PLANEJAMENTO")
            }.emArray())
            .put("anexos", anexos.take(20).map { (a, sv) ->
                JSONObject().put("id", a.getInt("id")).put("nome_original", a.texto("nome_original") ?: JSONObject.NULL)
                    .put("servico", sv.optString("descricao")).put("tamanho", a.numero("tamanho") ?: 0.0)
                    .put("criado_em", a.optString("criado_em"))
            }.emArray())
            .put("aparelhos", b.onde("sessao", "usuario_id", uid).sortedByDescending { it.optString("ultimo_uso") }.map {
                JSONObject().put("id", it.getInt("id")).put("aparelho", it.optString("aparelho")).put("ultimo_uso", it.optString("ultimo_uso"))
            }.emArray())
    }

    /** Faz a [acao] sobre a conta do pedido e a escreve no registro dos administradores. */
    private fun agir(p: Pedido, acao: String): Any? {
        val admin = exigir(p)
        val u = alvo(p)
        if (u.getInt("id") == admin.getInt("id"))
            throw Falha(400, "Não é possível fazer isto com a sua própria conta (use Segurança da conta).")
        val email = u.optString("email").lowercase()
        val encerrarSessoes = { b.apagar("sessao") { it.optInt("usuario_id") == u.getInt("id") } }
        when (acao) {
            "bloquear" -> { u.put("ativo", false); encerrarSessoes() }
            "desbloquear" -> u.put("ativo", true)
            "tornar_admin" -> s.admins += email
            "remover_admin" -> s.admins -= email
            "sair" -> encerrarSessoes()
            "excluir" -> {
                if (!Contas.confere(admin, p.corpo.optString("senha"))) throw Falha(403, "Senha incorreta.")
                s.admins -= email
                contas.excluir(u)
            }
            else -> throw Falha(400, "Ação desconhecida: $acao")
        }
        b.inserir("admin_registro", JSONObject().put("acao", acao).put("admin_email", admin.optString("email"))
            .put("usuario_id", u.getInt("id")).put("usuario_email", email).put("usuario_nome", u.optString("nome")))
        return null
    }
}
