package com.garsafen.garagem.data

import android.content.Context
import android.os.Build
import org.json.JSONObject

/**
 * Conta e sessão locais.
 *
 * O app guarda nas preferências do telemóvel o token e o id/nome/email do utilizador.
 */
object Sessao {
    private const val PREFS = "garagem_sessao"

    data class Usuario(val id: String, val nome: String, val email: String)

    /** Se houver token guardado, restaura a sessão. Devolve o utilizador ou null. */
    fun carregar(context: Context): Usuario? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = p.getString("token", null) ?: return null
        Api.token = token
        return Usuario(id = p.getString("id", "") ?: "", nome = p.getString("nome", "") ?: "", email = p.getString("email", "") ?: "")
    }

    private fun guardar(context: Context, resposta: JSONObject): Usuario {
        val u = resposta.getJSONObject("usuario")
        val token = resposta.getString("token")
        Api.token = token
        val usuario = Usuario(id = u.txt("id", ""), nome = u.txt("nome", ""), email = u.txt("email", ""))
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("id", usuario.id).putString("nome", usuario.nome).putString("email", usuario.email)
            .apply()
        return usuario
    }

    private val aparelho: String get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /** Entra com e-mail e senha e guarda a sessão. */
    suspend fun entrar(context: Context, email: String, senha: String): Usuario {
        val resposta = Api.post("auth/entrar", json("email" to email.trim(), "senha" to senha, "aparelho" to aparelho)) as JSONObject
        return guardar(context, resposta)
    }

    /** Cria conta nova e guarda a sessão. */
    suspend fun cadastrar(context: Context, nome: String, email: String, senha: String): Usuario {
        val resposta = Api.post(
            "auth/cadastrar",
            json("nome" to nome.trim(), "email" to email.trim(), "senha" to senha, "aparelho" to aparelho),
        ) as JSONObject
        return guardar(context, resposta)
    }

    /** Pede o código de reposição por e-mail. Devolve a mensagem do backend. */
    suspend fun pedirCodigo(email: String): String {
        val resposta = Api.post("auth/esqueci", json("email" to email.trim())) as? JSONObject ?: return ""
        return resposta.txt("mensagem", "").orEmpty()
    }

    /** Redefine a senha com o código. Já entra logado. */
    suspend fun redefinir(context: Context, email: String, codigo: String, senha: String): Usuario {
        val resposta = Api.post(
            "auth/redefinir",
            json("email" to email.trim(), "codigo" to codigo, "senha" to senha),
        ) as JSONObject
        return guardar(context, resposta)
    }

    /** Sai: tenta revogar a sessão no backend e limpa tudo localmente (mem + prefs). */
    suspend fun sair(context: Context) {
        runCatching { Api.post("auth/sair") } // best-effort; falhas são ignoradas
        esquecer(context)
    }

    /** Limpa só o local (token em memória e prefs). Sem chamada de rede. */
    fun esquecer(context: Context) {
        Api.token = null
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
