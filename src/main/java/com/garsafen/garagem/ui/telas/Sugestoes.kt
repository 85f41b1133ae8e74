/*
 * Shows a card that opens a bottom sheet where a vehicle's maintenance-plan suggestions are loaded
 * from the Api, listed, selected and applied. SugestoesManutencao fetches the suggestions JSON
 * whenever veiculoId changes and hands it to usar. usar stores the data and preselects every
 * suggestion whose situacao is not IGUAL. The apply button sends the selected codes, fetches the
 * suggestions again and passes them to usar, so the list and the selection follow the new plan. It
 * then reports the counts from the apply response.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.data.Api
import com.garsafen.garagem.data.km
import com.garsafen.garagem.data.objetos
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.theme.Marca
import com.garsafen.garagem.ui.theme.Sinal
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun CartaoSugestoes(apelido: String, onAbrir: () -> Unit) {
    WdqCard(onClick = onAbrir) {
        TituloCard(
            "Plano sugerido para o seu $apelido",
            "Intervalos conforme combustível, câmbio, turbo, comando, idade, km e tipo de uso. Toque para comparar e aplicar.",
            Icons.Rounded.AutoAwesome, accent = Marca.gold600
        )
    }
}

/**
 * Joins the km part and the months part, and drops any part that is null or not positive. For
 * example, meses = 6 with km null gives "a cada 6 meses". When both parts are missing the result
 * is "—".
 */
internal fun intervalo(km: Int?, meses: Int?): String {
    val k = km?.takeIf { it > 0 }?.let { "a cada ${km(it.toDouble())}" }
    // The months part starts with "ou " only when a km part came before it, as in "a cada <km
    // text> ou 12 meses".
    val t = meses?.takeIf { it > 0 }?.let { (if (k != null) "ou " else "a cada ") + "$it meses" }
    return listOf(k, t).filterNotNull().joinToString(" ").ifEmpty { "—" }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SugestoesManutencao(veiculoId: String, onFechar: () -> Unit) {
    val escopo = rememberCoroutineScope()
    // While dados is null the sheet shows a spinner, or the error if the first load failed.
    var dados by remember { mutableStateOf<JSONObject?>(null) }
    // erro holds load failures and apply failures alike, and both show in red.
    var erro by remember { mutableStateOf<String?>(null) }
    var aplicando by remember { mutableStateOf(false) }
    var mensagem by remember { mutableStateOf<String?>(null) }
    // Códigos marcados para aplicar; os que já estão IGUAL ficam de fora.
    val marcados = remember { mutableStateListOf<String>() }

    // Replaces the data and resets the selection to all non-IGUAL codes. Runs after the first load
    // and again after each apply, so items the user unchecked become checked again.
    fun usar(d: JSONObject) {
        dados = d
        marcados.clear()
        // A suggestion without codigo adds "" to the selection.
        marcados.addAll(objetos(d, "sugestoes").filter { txt(it, "situacao") != "IGUAL" }.map { txt(it, "codigo", "") })
    }

    // Keyed on veiculoId, so switching vehicles fetches again. On failure only erro is set and
    // dados keeps its last value.
    LaunchedEffect(veiculoId) {
        runCatching { Api.obj("veiculos/$veiculoId/sugestoes") }
            .onSuccess { usar(it) }
            .onFailure { erro = it.message }
    }

    ModalBottomSheet(onDismissRequest = onFechar, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxHeight(0.92f).padding(horizontal = 20.dp).navigationBarsPadding()) {
            Text("Plano sugerido", style = MaterialTheme.typography.titleLarge)
            val d = dados
            if (d == null) {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    val e = erro
                    if (e != null) Text(e, color = MaterialTheme.colorScheme.error)
                    else CircularProgressIndicator()
                }
            } else {
                // Shows the server's perfil text, or nothing if it is missing.
                Text(
                    txt(d, "perfil", ""), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Reads the list of missing car fields as plain strings; with no faltando array it
                // is empty and the hint below is hidden.
                val faltando = d.optJSONArray("faltando")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
                if (faltando.isNotEmpty()) {
                    Text(
                        "Para sugestões mais precisas, complete no cadastro do carro: ${faltando.joinToString(", ")}.",
                        modifier = Modifier.padding(top = 6.dp), color = Sinal.amarelo, style = MaterialTheme.typography.bodySmall
                    )
                }

                // Sorted by codigo so the order stays the same between fetches.
                val itens = objetos(d, "sugestoes").sortedBy { txt(it, "codigo") }
                // Counts the IGUAL items out, in the same way as the preselection in usar, so
                // mudar matches how many items can be selected.
                val mudar = itens.count { txt(it, "situacao") != "IGUAL" }
                Text(
                    if (mudar == 0) "Seu plano já está igual ao sugerido. 👍"
                    else "$mudar sugestão(ões) de mudança. Desmarque o que não quiser aplicar.",
                    modifier = Modifier.padding(vertical = 10.dp), style = MaterialTheme.typography.titleSmall
                )

                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The key includes situacao, so after an apply a suggestion whose situacao
                    // changed is treated as a new list item.
                    items(itens, key = { txt(it, "codigo", "") + txt(it, "situacao", "") }) { s ->
                        val codigo = txt(s, "codigo", "")
                        val situacao = txt(s, "situacao")
                        // IGUAL items get a null onClick through takeIf, so they cannot be
                        // toggled.
                        val mudavel = situacao != "IGUAL"
                        WdqCard(
                            onClick = AlternarSugestao(marcados, codigo).takeIf { mudavel },
                        ) { ConteudoSugestao(mudavel, marcados, codigo, situacao, s)(this) }
                    }
                }

                // mensagem keeps the last apply summary until another apply succeeds.
                mensagem?.let { Text(it, modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
                erro?.let { Text(it, modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = {
                        aplicando = true; erro = null
                        escopo.launch {
                            runCatching {
                                // With an empty selection no request is made and this text becomes
                                // the message.
                                if (marcados.isEmpty()) return@runCatching "Nada selecionado."
                                // The selected codes go out as a JSON array under "codigos",
                                // copied with toList at the moment of sending.
                                val resp = Api.obj("veiculos/$veiculoId/sugestoes/aplicar",
                                    JSONObject().put("codigos", JSONArray(marcados.toList())))
                                // Recarrega para refletir o plano aplicado.
                                val novo = Api.obj("veiculos/$veiculoId/sugestoes")
                                // Passing the new data to usar resets the selection again.
                                usar(novo)
                                // optInt gives 0 for missing counts. For example, criados 2,
                                // atualizados 1 and three puladas entries give "2 criado(s), 1
                                // ajustado(s), 3 sem mudança (já iguais). !".
                                val criados = resp.optInt("criados"); val atualizados = resp.optInt("atualizados")
                                val puladas = resp.optJSONArray("puladas")?.length() ?: 0
                                "$criados criado(s), $atualizados ajustado(s)" + (if (puladas>0) ", $puladas sem mudança (já iguais)" else "") + ". !"
                            }.onSuccess { mensagem = it }.onFailure { erro = it.message }
                            // Runs after both success and failure because runCatching has already
                            // caught any error, so the button is always enabled again.
                            aplicando = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp).padding(bottom = 0.dp),
                    enabled = marcados.isNotEmpty() && !aplicando
                ) {
                    // The spinner replaces the label only while aplicando is true.
                    if (aplicando) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    else Text("Aplicar ${marcados.size} plano(s) ao meu carro")
                }

                // Last item in the column, below the button.
                Text(
                    "Sugestões de referência para uso no Brasil. O manual do fabricante continua valendo; você pode ajustar qualquer item depois.",
                    modifier = Modifier.padding(vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
