package com.garsafen.garagem.data

import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/*
 * Leitura tolerante do JSON da API e formatação para a tela (pt-BR).
 * Valor ausente, null ou vazio vira null, para os listOfNotNull e ?: de quem chama.
 */

/** Texto do campo [k], ou null. */
fun JSONObject?.txt(k: String): String? =
    this?.takeIf { it.has(k) && !it.isNull(k) }?.opt(k)?.toString()?.takeIf { it.isNotBlank() }

fun JSONObject?.txt(k: String, padrao: String): String = txt(k) ?: padrao

@JvmName("txtDe") fun txt(o: JSONObject?, k: String): String? = o.txt(k)
@JvmName("txtDe") fun txt(o: JSONObject?, k: String, padrao: String): String = o.txt(k, padrao)

/** Número do campo [k] (aceita texto numérico, com vírgula ou ponto), ou null. */
fun JSONObject?.num(k: String): Double? = when (val v = this?.takeIf { !it.isNull(k) }?.opt(k)) {
    is Number -> v.toDouble()
    is String -> v.trim().replace(',', '.').toDoubleOrNull()
    else -> null
}

@JvmName("numDe") fun num(o: JSONObject?, k: String): Double? = o.num(k)

fun JSONObject?.int(k: String): Int? = num(k)?.toInt()
@JvmName("intDe") fun int(o: JSONObject?, k: String): Int? = o.int(k)

/** Verdadeiro para true, 1, "1", "true", "S" ou "sim". */
fun JSONObject?.sim(k: String): Boolean = when (val v = this?.opt(k)) {
    is Boolean -> v
    is Number -> v.toInt() != 0
    is String -> v.trim().lowercase() in setOf("1", "true", "s", "sim")
    else -> false
}

@JvmName("simDe") fun sim(o: JSONObject?, k: String): Boolean = o.sim(k)

fun JSONObject?.objeto(k: String): JSONObject? = this?.optJSONObject(k)
@JvmName("objetoDe") fun objeto(o: JSONObject?, k: String): JSONObject? = o.objeto(k)

fun JSONArray?.objetos(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONObject?.objetos(k: String): List<JSONObject> = this?.optJSONArray(k).objetos()
@JvmName("objetosDe") fun objetos(o: JSONObject?, k: String): List<JSONObject> = o.objetos(k)

/** Monta um objeto; null vira JSON null. */
fun json(vararg pares: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pares.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

// --- formatação ---------------------------------------------------------------

private val BR = Locale("pt", "BR")
private val fmtData = DateTimeFormatter.ofPattern("dd/MM/yyyy")
private val fmtCurta = DateTimeFormatter.ofPattern("dd/MM")

/** Data de um texto ISO ("2025-03-01" ou "2025-03-01 10:00:00"), ou null. */
fun dataDe(s: String?): LocalDate? =
    s?.takeIf { it.length >= 10 }?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

/** dd/MM/aaaa, ou null sem data. */
fun data(s: String?): String? = dataDe(s)?.format(fmtData)
@JvmName("dataTexto") fun String?.data(): String = data(this) ?: "—"

fun dataCurta(s: String?): String = dataDe(s)?.format(fmtCurta) ?: "—"

fun hojeIso(): String = LocalDate.now().toString()

/** "12.345 km", ou null sem valor. */
fun km(v: Double?): String? = v?.let { NumberFormat.getIntegerInstance(BR).format(Math.round(it)) + " km" }
@JvmName("kmTexto") fun Double?.km(): String = km(this) ?: "—"

/** "R$ 1.234,50"; "—" sem valor. */
fun moeda(v: Double?): String =
    v?.let { NumberFormat.getCurrencyInstance(BR).format(it).replace('\u00a0', ' ') } ?: "—"
@JvmName("moedaTexto") fun Double?.moeda(): String = moeda(this)

/** "2h 05min", "45min", ou null sem valor. */
fun minutos(m: Int?): String? = m?.let { if (it >= 60) "%dh %02dmin".format(it / 60, it % 60) else "${it}min" }

fun porcento(v: Int): String = "$v%"
