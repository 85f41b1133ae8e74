/*
 * STAND-IN for the app's REST server, which can't be had here. A small HTTP server on the JDK's
 * com.sun.net.httpserver, kept in memory, started in-process by the tests and by the start
 * command (see README). It answers the paths the app calls in the envelope that data/Api.kt
 * reads: {"ok":true,"dados":...}, or {"ok":false,"erro":"..."} with a 4xx/5xx status.
 * This file holds the core: routing, the envelope, sessions and the generic dados/{tabela}.
 */
package com.garsafen.garagem.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Recusa com o status HTTP e a mensagem que o app mostra. */
class Falha(val status: Int, mensagem: String) : Exception(mensagem)

/** Resposta fora do envelope (arquivos). */
class Bruto(val bytes: ByteArray, val tipo: String)

/** Um pedido já autenticado. */
class Pedido(
    val metodo: String,
    val partes: Map<String, String>,
    val query: Map<String, String>,
    val bytes: ByteArray,
    val tipo: String?,
    val token: String?,
    val conta: JSONObject?,
) {
    val corpo: JSONObject by lazy {
        if (bytes.isEmpty()) JSONObject() else runCatching { JSONObject(bytes.decodeToString()) }
            .getOrElse { throw Falha(400, "Corpo inválido.") }
    }
    /** Id da conta da sessão (só nas rotas que pedem sessão). */
    val uid: Int get() = conta!!.getInt("id")
    fun parte(nome: String): String = partes.getValue(nome)
}

class Servidor(val porta: Int, admins: Set<String> = emptySet()) {

    /** E-mails das contas administradoras (ajuste do stand-in). */
    val admins: MutableSet<String> = admins.map { it.lowercase() }.toMutableSet()
    val banco = Banco()
    /** As escritas genéricas (as áreas registram nelas o que acontece ao criar e alterar). */
    lateinit var dados: Dados
    lateinit var veiculos: Veiculos
    lateinit var viagens: Viagens
    /** O que iria por e-mail (códigos de recuperação), em vez de enviar. */
    val log = mutableListOf<String>()

    private class Rota(val metodo: String, val padrao: Regex, val nomes: List<String>, val publica: Boolean, val acao: (Pedido) -> Any?)
    private val rotas = mutableListOf<Rota>()
    private var http: HttpServer? = null

    init {
        Contas(this).registrar()
        Dados(this).registrar()
        Veiculos(this).registrar()
        Viagens(this).registrar()
        Apoio(this).registrar()
    }

    /** Registra [metodo] [caminho] (ex.: "dados/{tabela}/{id}"); sem [publica], pede sessão. */
    fun rota(metodo: String, caminho: String, publica: Boolean = false, acao: (Pedido) -> Any?) {
        val nomes = Regex("\\{(\\w+)}").findAll(caminho).map { it.groupValues[1] }.toList()
        val padrao = Regex("^" + caminho.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
        rotas += Rota(metodo, padrao, nomes, publica, acao)
    }

    fun iniciar(): Servidor {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)
        s.createContext("/") { atender(it) }
        s.executor = Executors.newFixedThreadPool(4)
        s.start()
        http = s
        return this
    }

    fun parar() { http?.stop(0); http = null }

    /** Apaga tudo (entre um teste e outro). */
    fun limpar() = synchronized(banco) { banco.limpar(); log.clear() }

    private fun atender(t: HttpExchange) {
        var status = 200
        var resposta: Any?
        try {
            val caminho = t.requestURI.rawPath.trim('/').removePrefix("api").trim('/')
            val metodo = t.requestHeaders.getFirst("X-HTTP-Method-Override") ?: t.requestMethod
            val bytes = t.requestBody.readBytes()
            val candidatas = rotas.filter { it.padrao.matches(caminho) }
            val rota = candidatas.firstOrNull { it.metodo == metodo }
                ?: throw Falha(if (candidatas.isEmpty()) 404 else 405, "Caminho não encontrado: $metodo $caminho")
            val valores = rota.padrao.find(caminho)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            val token = t.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                ?: t.requestHeaders.getFirst("X-Token")
            resposta = synchronized(banco) {
                val conta = token?.let { banco.contaDoToken(it) }
                if (!rota.publica && conta == null) throw Falha(401, "Sua sessão expirou. Entre de novo.")
                rota.acao(Pedido(metodo, rota.nomes.zip(valores).toMap(), query(t.requestURI), bytes,
                    t.requestHeaders.getFirst("Content-Type"), token, conta))
            }
        } catch (f: Falha) {
            status = f.status
            resposta = JSONObject().put("ok", false).put("erro", f.message)
        } catch (e: Exception) {
            status = 500
            resposta = JSONObject().put("ok", false).put("erro", "Erro no servidor: ${e.message}")
        }
        val (bytes, tipo) = when (resposta) {
            is Bruto -> resposta.bytes to resposta.tipo
            is JSONObject -> if (status >= 400) resposta.toString().toByteArray() to "application/json"
                else envelope(resposta)
            else -> envelope(resposta)
        }
        t.responseHeaders.set("Content-Type", tipo)
        t.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        t.responseBody.use { it.write(bytes) }
    }

    private fun envelope(dados: Any?) =
        JSONObject().put("ok", true).put("dados", dados ?: JSONObject.NULL).toString().toByteArray() to "application/json"

    private fun query(uri: URI): Map<String, String> = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { p -> p.substringBefore('=').let { URLDecoder.decode(it, "UTF-8") } to URLDecoder.decode(p.substringAfter('='), "UTF-8") }

    companion object {
        /** O servidor da porta de `garagem.api` (o mesmo para todo o processo). */
        @JvmStatic fun compartilhado(): Servidor = Compartilhado.servidor

        private object Compartilhado {
            val servidor: Servidor = Servidor(
                URI(System.getProperty("garagem.api", "http://127.0.0.1:18080/api")).port,
                System.getProperty("garagem.admins", "").split(',').filter { it.isNotBlank() }.toSet(),
            ).iniciar()
        }
    }
}

/** Tabelas em memória: cada linha é um JSONObject com "id" inteiro. */
class Banco {
    private val tabelas = mutableMapOf<String, MutableList<JSONObject>>()
    private var ultimoId = 0

    fun limpar() { tabelas.clear(); ultimoId = 0 }

    fun linhas(tabela: String): MutableList<JSONObject> = tabelas.getOrPut(tabela) { mutableListOf() }

    fun inserir(tabela: String, linha: JSONObject): JSONObject {
        linha.put("id", ++ultimoId)
        if (!linha.has("criado_em")) linha.put("criado_em", agora())
        linhas(tabela) += linha
        return linha
    }

    fun achar(tabela: String, id: Any?): JSONObject? = linhas(tabela).firstOrNull { it.optString("id") == id.toString() }

    fun onde(tabela: String, campo: String, valor: Any?): List<JSONObject> =
        linhas(tabela).filter { it.optString(campo) == valor.toString() }

    fun apagar(tabela: String, filtro: (JSONObject) -> Boolean) { linhas(tabela).removeAll(filtro) }

    fun contaDoToken(token: String): JSONObject? {
        val s = linhas("sessao").firstOrNull { it.optString("token") == token } ?: return null
        val conta = achar("usuario", s.optInt("usuario_id"))?.takeIf { it.optBoolean("ativo", true) } ?: return null
        s.put("ultimo_uso", agora())
        conta.put("ultimo_acesso", agora())
        return conta
    }
}

// --- utilidades comuns às áreas --------------------------------------------------

fun agora(): String = LocalDateTime.now().withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
fun hoje(): LocalDate = LocalDate.now()
fun diaDe(s: String?): LocalDate? = s?.takeIf { it.length >= 10 }?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

/** Número do campo (número ou texto numérico), ou null. */
fun JSONObject.numero(k: String): Double? = when (val v = opt(k)) {
    is Number -> v.toDouble()
    is String -> v.replace(',', '.').toDoubleOrNull()
    else -> null
}

fun JSONObject.texto(k: String): String? = if (isNull(k)) null else optString(k).takeIf { it.isNotBlank() }

fun JSONObject.verdade(k: String): Boolean = when (val v = opt(k)) {
    is Boolean -> v
    is Number -> v.toInt() != 0
    is String -> v == "1" || v.equals("true", true)
    else -> false
}

fun JSONObject.copia(): JSONObject = JSONObject(toString())

fun List<JSONObject>.emArray(): JSONArray = JSONArray().also { a -> forEach { a.put(it) } }
