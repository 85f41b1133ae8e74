package com.garsafen.garagem.ui.componentes

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.text.Normalizer
import org.json.JSONArray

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
                val json = context.assets.open("logos/marcas.json").bufferedReader().use { it.readText() }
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

/**
 * Logotipo de uma marca, carregado de assets/logos;
 * se a marca não estiver no catálogo, mostra as iniciais do nome.
 */
@Composable
fun LogoMarca(
    marca: String?,
    tamanho: Dp = 44.dp,
    modifier: Modifier = Modifier,
) {
    val contexto = LocalContext.current
    val achada = remember(marca) { Marcas.achar(contexto, marca) }

    val base = modifier
        .size(tamanho)
        .clip(RoundedCornerShape(tamanho / 4))
        .background(Color.White)
        .border(1.dp, Color.Black.copy(alpha = 0.06f), RoundedCornerShape(tamanho / 4))

    Box(base, contentAlignment = Alignment.Center) {
        if (achada != null) {
            AsyncImage(
                model = "file:///android_asset/logos/${achada.slug}.webp",
                contentDescription = achada.nome,
                modifier = Modifier.padding(tamanho / 9).fillMaxWidth(),
            )
        } else {
            val iniciais = marca?.trim()?.split(Regex("\\s+"))?.take(2)
                ?.joinToString("") { it.take(1) }?.uppercase().orEmpty().ifEmpty { "?" }
            Text(iniciais, color = Color(0xFF13294B), fontSize = (tamanho.value * 0.36f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Seletor de marca: grade de marcas com busca. Sem busca, mostra as mais comuns no Brasil.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeletorMarca(
    onEscolher: (String) -> Unit,
    onFechar: () -> Unit,
) {
    val contexto = LocalContext.current
    var busca by remember { mutableStateOf("") }
    val resultado = remember(busca) { Marcas.buscar(contexto, busca) }

    ModalBottomSheet(
        onDismissRequest = onFechar,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            Modifier
                .fillMaxHeight(0.92f)
                .padding(horizontal = 16.dp)
                .imePadding(),
            verticalArrangement = Arrangement.Top,
        ) {
            Text("Marca do carro", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 8.dp))
            OutlinedTextField(
                value = busca,
                onValueChange = { busca = it },
                placeholder = { Text("Digite o nome, ex: BYD") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                text = if (busca.isBlank()) "Mais comuns no Brasil · digite para ver as ${Marcas.todas(contexto).size} marcas"
                else "${resultado.size} marca(s) encontrada(s)",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(vertical = 8.dp),
            )

            LazyVerticalGrid(
                columns = GridCells.Adaptive(96.dp),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(resultado, key = { it.slug }) { m ->
                    Card(
                        modifier = Modifier.clickable { onEscolher(m.nome); onFechar() },
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Column(
                            Modifier.padding(vertical = 10.dp).fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            LogoMarca(marca = m.nome, tamanho = 44.dp)
                            Text(
                                m.nome, style = MaterialTheme.typography.labelSmall, color = Color(0xFF1B1B26),
                                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                    }
                }
                if (busca.isNotBlank()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        OutlinedButton(
                            onClick = { onEscolher(busca.trim()); onFechar() },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Usar \"${busca.trim()}\" mesmo assim") }
                    }
                }
            }
        }
    }
}
