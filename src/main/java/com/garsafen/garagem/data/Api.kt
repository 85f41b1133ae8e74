package com.garsafen.garagem.data

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import com.garsafen.garagem.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente HTTP da API do app, em cima do HttpURLConnection (sem dependências extras).
 *
 * Autenticação é por cabeçalho: Authorization (Bearer) e X-Token vão ao mesmo tempo.
 */
object Api {

    @Volatile var token: String? = null
    var aoExpirar: (() -> Unit)? = null

    // --- atalhos -----------------------------------------------------------

    suspend fun get(caminho: String): Any? = chamar("GET", caminho)

    suspend fun post(caminho: String, corpo: JSONObject = JSONObject()): Any? =
        chamar("POST", caminho, corpo)

    suspend fun patch(caminho: String, corpo: JSONObject): Any? =
        chamar("PATCH", caminho, corpo)

    suspend fun delete(caminho: String, corpo: JSONObject? = null): Any? = chamar("DELETE", caminho, corpo)

    /** Postagem crua (bytes). */
    suspend fun enviarBytes(caminho: String, bytes: ByteArray, tipoConteudo: String): Any? =
        chamar("POST", caminho, bruto = bytes, tipoBruto = tipoConteudo)

    /** Postagem crua por stream (sem carregar o arquivo inteiro na memória). */
    suspend fun enviarArquivo(caminho: String, tamanho: Long, tipoConteudo: String, abrir: () -> InputStream): Any? =
        chamar("POST", caminho, tipoBruto = tipoConteudo, fluxo = abrir, tamanhoFluxo = tamanho)

    /** URL absoluta de uma foto enviada pelo app. */
    fun urlFoto(id: String): String = BuildConfig.API_URL.trimEnd('/') + "/fotos/" + id

    /** Cabeçalhos de autenticação para baixar um binário por fora do JSON. */
    fun cabecalhosAuth(): Map<String, String> {
        val t = token ?: return emptyMap()
        return mapOf("Authorization" to "Bearer $t", "X-Token" to t)
    }

    // --- CRUD de qualquer tabela --------------------------------------------

    suspend fun obj(caminho: String): JSONObject = get(caminho) as? JSONObject ?: JSONObject()
    /** POST que devolve um objeto. */
    suspend fun obj(caminho: String, corpo: JSONObject): JSONObject = post(caminho, corpo) as? JSONObject ?: JSONObject()
    suspend fun lista(caminho: String): List<JSONObject> = (get(caminho) as? JSONArray).objetos()

    suspend fun criar(tabela: String, dados: JSONObject): JSONObject =
        post("dados/$tabela", dados) as JSONObject

    suspend fun alterar(tabela: String, id: String, dados: JSONObject): JSONObject =
        patch("dados/$tabela/$id", dados) as JSONObject

    suspend fun apagar(tabela: String, id: String) { delete("dados/$tabela/$id") }

    /** Apaga pedindo confirmação no corpo (ex.: a senha). */
    suspend fun remover(tabela: String, id: String, corpo: JSONObject) { delete("dados/$tabela/$id", corpo) }

    // --- núcleo --------------------------------------------------------------

    private suspend fun chamar(
        metodo: String,
        caminho: String,
        corpo: JSONObject? = null,
        bruto: ByteArray? = null,
        tipoBruto: String? = null,
        fluxo: (() -> InputStream)? = null,
        tamanhoFluxo: Long = 0L,
    ): Any? = withContext(Dispatchers.IO) {
        val url = URL(BuildConfig.API_URL.trimEnd('/') + "/" + caminho)
        when (val r = tentar(url, metodo, corpo, bruto, tipoBruto, fluxo, tamanhoFluxo)) {
            // Redirect aceito (mesmo host, https): repete a chamada no novo endereço
            is Redirecionar -> tentar(r.url, metodo, corpo, bruto, tipoBruto, fluxo, tamanhoFluxo)
            else -> r
        }
    }

    /** Sinaliza que este URL redireciona para o mesmo host. */
    private class Redirecionar(val url: URL)

    /**
     * Uma tentativa de chamada. Um redirect para o mesmo host (ou o mesmo sem www),
     * mantendo https, volta como [Redirecionar]; nunca sai do host original.
     */
    private fun tentar(
        url: URL, metodo: String, corpo: JSONObject?,
        bruto: ByteArray?, tipoBruto: String?, fluxo: (() -> InputStream)?, tamanhoFluxo: Long,
    ): Any? {
        val c = url.openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        try {
            if (metodo == "PATCH") {
                c.requestMethod = "POST"; c.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            } else c.requestMethod = metodo

            c.connectTimeout = 15000
            c.readTimeout = if (bruto != null || fluxo != null) 180000 else 30000
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("User-Agent", "WDQGaragem/${BuildConfig.VERSION_NAME}")
            token?.let {
                c.setRequestProperty("Authorization", "Bearer $it")
                c.setRequestProperty("X-Token", it)
            }
            when {
                corpo != null -> {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    c.outputStream.use { it.write(corpo.toString().toByteArray(Charsets.UTF_8)) }
                }
                bruto != null -> {
                    c.doOutput = true; c.setFixedLengthStreamingMode(bruto.size)
                    c.setRequestProperty("Content-Type", tipoBruto ?: "application/octet-stream")
                    c.outputStream.use { it.write(bruto) }
                }
                fluxo != null -> {
                    c.doOutput = true; c.setFixedLengthStreamingMode(tamanhoFluxo)
                    c.setRequestProperty("Content-Type", tipoBruto ?: "application/octet-stream")
                    fluxo().use { input -> c.outputStream.use { input.copyTo(it, 65536) } }
                }
            }

            val code = c.responseCode
            if (code in 300..399) {
                c.getHeaderField("Location")?.let { loc ->
                    val destino = runCatching { URL(url, loc) }.getOrNull()
                    if (destino != null &&
                        destino.protocol == "https" &&
                        destino.host.removePrefix("www.") == url.host.removePrefix("www.")
                    ) return Redirecionar(destino)
                }
                // 3xx que não atendemos cai no parse abaixo (mensagem amigável)
            }
            val raw = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.readText().orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrNull()
                ?: throw ApiErro(
                    if (code >= 500) "O servidor está com problema. Tente de novo em instantes."
                    else "Resposta inesperada do servidor ($code).", code)
            if (!json.optBoolean("ok")) {
                // Só volta ao login quando havia sessão (token) e ela foi recusada.
                if (code == 401 && token != null) aoExpirar?.invoke()
                throw ApiErro(json.optString("erro", "Não foi possível concluir."), code)
            }
            return json.opt("dados")
        } catch (e: IOException) {
            throw ApiErro("Sem conexão com a internet. Verifique e tente de novo.")
        } finally {
            c.disconnect()
        }
    }
}

/** Falha de uma chamada, com a mensagem para o usuário e o código HTTP (0 sem resposta). */
class ApiErro(message: String, val code: Int = 0) : Exception(message)
