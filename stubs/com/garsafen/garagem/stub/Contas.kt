/*
 * STAND-IN server (see Servidor.kt): accounts, sessions (tokens and devices) and the password
 * recovery code, which goes to the stand-in's log in place of an e-mail. Passwords are kept
 * hashed (PBKDF2 with a salt per account).
 */
package com.garsafen.garagem.stub

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

/**
 * Keeps account and session state as rows in s.banco. A session is a sessao row holding a random
 * 24-byte URL-safe token, opened by sessao after signup, login or reset; sessao also stamps
 * ultimo_acesso on the user row. Passwords are checked through confere, which rejects an empty
 * password and otherwise compares a 10,000-iteration hash under the row's own salt; Admin and
 * Dados call it too. A reset code is a six-digit number that lasts 30 minutes. A successful reset
 * or account deletion removes every sessao of that account, while a password change keeps the
 * caller's token. excluir hands DONO on a shared car to the remaining membership with the lowest
 * id.
 */
class Contas(private val s: Servidor) {

    companion object {
        private val aleatorio = SecureRandom()

        fun hash(senha: String, sal: String): String {
            val spec = PBEKeySpec(senha.toCharArray(), Base64.getDecoder().decode(sal), 10_000, 256)
            return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded)
        }

        fun novoSal(): String = Base64.getEncoder().encodeToString(ByteArray(16).also { aleatorio.nextBytes(it) })

        /** A senha confere com a da conta. */
        fun confere(conta: JSONObject, senha: String): Boolean =
            senha.isNotEmpty() && hash(senha, conta.getString("sal")) == conta.getString("senha_hash")

        fun guardarSenha(conta: JSONObject, senha: String) {
            val sal = novoSal()
            conta.put("sal", sal).put("senha_hash", hash(senha, sal))
        }

        private fun token(): String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(24).also { aleatorio.nextBytes(it) })
    }

    private val b get() = s.banco

    /** O que o app vê da conta. */
    fun publica(u: JSONObject): JSONObject = JSONObject()
        .put("id", u.getInt("id")).put("nome", u.optString("nome")).put("email", u.optString("email"))
        .put("admin", admin(u))

    fun admin(u: JSONObject): Boolean = u.optString("email").lowercase() in s.admins

    /** Abre uma sessão para o aparelho e devolve {token, usuario}. */
    private fun sessao(u: JSONObject, aparelho: String?): JSONObject {
        val t = token()
        b.inserir("sessao", JSONObject().put("token", t).put("usuario_id", u.getInt("id"))
            .put("aparelho", aparelho?.takeIf { it.isNotBlank() } ?: "Aparelho").put("ultimo_uso", agora()))
        u.put("ultimo_acesso", agora())
        return JSONObject().put("token", t).put("usuario", publica(u))
    }

    private fun porEmail(email: String): JSONObject? =
        b.linhas("usuario").firstOrNull { it.optString("email").equals(email.trim(), ignoreCase = true) }

    private fun senhaValida(senha: String) {
        if (senha.length < 8) throw Falha(400, "A senha precisa ter pelo menos 8 caracteres.")
    }

    fun registrar() {
        s.rota("POST", "auth/cadastrar", publica = true) { p ->
            val nome = p.corpo.optString("nome").trim()
            val email = p.corpo.optString("email").trim().lowercase()
            val senha = p.corpo.optString("senha")
            if (nome.isEmpty()) throw Falha(400, "Informe o seu nome.")
            if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) throw Falha(400, "E-mail inválido.")
            senhaValida(senha)
            if (porEmail(email) != null) throw Falha(409, "Já existe uma conta com este e-mail.")
            val u = JSONObject().put("nome", nome).put("email", email).put("ativo", true)
            guardarSenha(u, senha)
            b.inserir("usuario", u)
            sessao(u, p.corpo.optString("aparelho"))
        }
        s.rota("POST", "auth/entrar", publica = true) { p ->
            val u = porEmail(p.corpo.optString("email"))
            if (u == null || !confere(u, p.corpo.optString("senha"))) throw Falha(401, "E-mail ou senha incorretos.")
            if (!u.optBoolean("ativo", true)) throw Falha(403, "Esta conta está bloqueada.")
            sessao(u, p.corpo.optString("aparelho"))
        }
        s.rota("POST", "auth/sair") { p ->
            b.apagar("sessao") { it.optString("token") == p.token }
            null
        }
        s.rota("GET", "auth/eu") { p -> publica(p.conta!!) }
        s.rota("POST", "auth/esqueci", publica = true) { p ->
            val email = p.corpo.optString("email").trim()
            porEmail(email)?.let { u ->
                val codigo = "%06d".format(aleatorio.nextInt(1_000_000))
                u.put("codigo", codigo).put("codigo_ate", System.currentTimeMillis() + 30 * 60_000L)
                s.log += "Para $email: seu código é $codigo"
            }
            // a mesma resposta com ou sem conta, para não revelar quem tem cadastro
            JSONObject().put("mensagem", "Se houver uma conta com $email, enviamos um código de 6 dígitos. Ele vale por 30 minutos.")
        }
        s.rota("POST", "auth/redefinir", publica = true) { p ->
            val u = porEmail(p.corpo.optString("email"))
            val valido = u != null && u.optString("codigo").isNotEmpty() && u.optString("codigo") == p.corpo.optString("codigo") &&
                u.optLong("codigo_ate") > System.currentTimeMillis()
            if (!valido) throw Falha(400, "Código inválido ou vencido.")
            senhaValida(p.corpo.optString("senha"))
            guardarSenha(u!!, p.corpo.optString("senha"))
            u.remove("codigo"); u.remove("codigo_ate")
            b.apagar("sessao") { it.optInt("usuario_id") == u.getInt("id") }
            sessao(u, p.corpo.optString("aparelho"))
        }
        s.rota("POST", "auth/senha") { p ->
            val u = p.conta!!
            if (!confere(u, p.corpo.optString("senha_atual"))) throw Falha(403, "A senha atual não confere.")
            senhaValida(p.corpo.optString("senha_nova"))
            guardarSenha(u, p.corpo.optString("senha_nova"))
            // os outros aparelhos precisam entrar de novo
            b.apagar("sessao") { it.optInt("usuario_id") == u.getInt("id") && it.optString("token") != p.token }
            null
        }
        s.rota("GET", "auth/aparelhos") { p ->
            b.onde("sessao", "usuario_id", p.uid).sortedByDescending { it.optString("ultimo_uso") }.map {
                JSONObject().put("id", it.getInt("id")).put("aparelho", it.optString("aparelho"))
                    .put("ultimo_uso", it.optString("ultimo_uso")).put("atual", it.optString("token") == p.token)
            }.emArray()
        }
        s.rota("POST", "auth/sair-dos-outros") { p ->
            b.apagar("sessao") { it.optInt("usuario_id") == p.uid && it.optString("token") != p.token }
            null
        }
        s.rota("POST", "auth/excluir-conta") { p ->
            if (!confere(p.conta!!, p.corpo.optString("senha"))) throw Falha(403, "Senha incorreta.")
            excluir(p.conta)
            null
        }
    }

    /**
     * Exclui a conta: carros só dela vão com tudo o que têm; os compartilhados ficam com a família
     * (o mais antigo passa a dono). Viagens, peças e fornecedores dela são apagados.
     */
    fun excluir(u: JSONObject) {
        val uid = u.getInt("id")
        for (m in b.onde("veiculo_usuario", "usuario_id", uid).toList()) {
            val carro = b.achar("veiculo", m.optInt("veiculo_id")) ?: continue
            val outros = b.onde("veiculo_usuario", "veiculo_id", carro.getInt("id")).filter { it.optInt("usuario_id") != uid }
            if (outros.isEmpty()) s.dados.apagar("veiculo", carro)
            else {
                b.apagar("veiculo_usuario") { it.getInt("id") == m.getInt("id") }
                if (m.optString("papel") == "DONO") outros.minBy { it.getInt("id") }.put("papel", "DONO")
            }
        }
        for (t in listOf("viagem", "peca", "fornecedor")) b.onde(t, "usuario_id", uid).toList().forEach { s.dados.apagar(t, it) }
        b.apagar("sessao") { it.optInt("usuario_id") == uid }
        b.apagar("usuario") { it.getInt("id") == uid }
    }
}
