package com.garsafen.garagem.ui.componentes

import android.content.Context
import org.json.JSONArray
import java.text.Normalizer

/**
 * O CATÁLOGO de marcas, embutido no app em
 * `assets/logos/marcas.json` → `[{ s, n, br }]` (slug do logo, nome, popularidade).
 *
 * A marca chega como TEXTO LIVRE (ou nada) — identificamos o logo
 * por um SLUG normalizado (sem acento/caixa/pontos: "BMW"→"bmw", "Ford"→"ford").
 * Algumas marcas oficiais usam NOMES longos (VW→"volkswagen", GM→"chevrolet");
 * [APELIDOS] cobre exatamente essas — o resto casa direto pelo slug ou pelo nome.
 * É um mapa EXPLÍCITO e previsível (não fuzzy).
 * [br] = popularidade no Brasil (menor = mais vendida); 0 = fora do ranking.
 */
object Marcas {

    @Volatile private var cache: List<Marca>? = null

    /** Apelido → slug oficial do logo (só os nomes longos/compostos). */
    private val APELIDOS = mapOf(
        "vw" to "volkswagen",          "gm" to "chevrolet",             "chevy" to "chevrolet",
        "mercedes" to "mercedes-benz", "mb" to "mercedes-benz",          "gwm" to "great-wall",
        "great-wall-motors" to "great-wall",
        "caoa-chery" to "chery",       "chery-caoa" to "chery",          "kgm" to "ssangyong",
        "mini-cooper" to "mini",       "range-rover" to "land-rover",    "citroen-ds" to "ds",
        "byd-auto" to "byd",           "alfa" to "alfa-romeo",           "rolls" to "rolls-royce"
    )

    /** Normaliza um nome de marca p/ slug: "VW "→"vw", "Alfa Romeo"→"alfa-romeo". */
    fun normalizar(texto: String): String =
        Normalizer.normalize(texto.lowercase().trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")          // tira acentos
            .replace(Regex("[^a-z0-9]+"), "-")      // separadores → "-"
            .trim('-')

    /** Todas as marcas do catálogo (lidas 1x do assets; vazio se falhar). */
    fun todas(context: Context): List<Marca> {
        cache?.let { return it }
        return synchronized(this) {
            cache?.let { return it }
            val lidas = runCatching {
                val json = context.assets.open("logos/marcas.json").bufferedReader().readText()
                val arr = JSONArray(json)
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    Marca(o.getString("s"), o.getString("n"), o.optInt("br"))
                }
            }.getOrDefault(emptyList())
            lidas.also { cache = it }
        }
    }

    /** Acha a [Marca] de um texto livre (via slug normalizado + apelidos), ou null. */
    fun achar(context: Context, nome: String?): Marca? {
        if (nome.isNullOrBlank()) return null
        val slug = normalizar(nome).let { APELIDOS[it] ?: it }
        val todas = todas(context)
        return todas.firstOrNull { it.slug == slug }
            ?: todas.firstOrNull { normalizar(it.nome) == normalizar(nome) }
    }

    /**
     * Busca p/ o autocompletar. [texto] em texto livre. Ordena: apelido exato ou prefixo
     * primeiro, e dentro disso a MAIS VENDIDA no Brasil na frente ("" → top vendidas do Brasil).
     */
    fun buscar(context: Context, texto: String): List<Marca> {
        val q = normalizar(texto)
        val todas = todas(context)
        if (q.isEmpty()) return todas.filter { it.br > 0 }.sortedBy { it.br }
        val slugAlvo = APELIDOS[q]
        return todas
            .filter {
                val n = normalizar(it.nome)
                n.contains(q) || it.slug.contains(q) || it.slug == slugAlvo
            }
            .sortedWith(
                compareBy(
                    { !(it.slug == slugAlvo) && !normalizar(it.nome).startsWith(q) },  // prefixo/exato 1º
                    { if (it.br > 0) it.br else 999 },   // mais vendida no Brasil antes
                    { it.nome }                          // empate → alfabético
                )
            )
    }
}
