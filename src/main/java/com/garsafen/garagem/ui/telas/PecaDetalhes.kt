/*
 * Renders a part's card with its description, category and OEM number, best price and supplier,
 * the first four quotes, and quote buttons. The buttons in PecaDetalhes don't call back directly:
 * they write a part/quote pair into a MutableState owned by PecaCard. A LaunchedEffect keyed on
 * that state clears it, then sends an empty quote object to onCotar and any other object to
 * onCotarCom. Tapping the card itself calls onEditar.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.data.Rotulos
import com.garsafen.garagem.data.data
import com.garsafen.garagem.data.moeda
import com.garsafen.garagem.data.num
import com.garsafen.garagem.data.objetos
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.theme.Sinal
import kotlin.Pair
import org.json.JSONObject

// Conteúdo do cartão da peça: melhor preço, até quatro cotações por fornecedor e botões para cotar.
@Composable
private fun ColumnScope.PecaDetalhes(p: JSONObject, cotar: MutableState<Pair<JSONObject, JSONObject>?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(txt(p, "descricao", ""), style = MaterialTheme.typography.titleSmall)
            // listOfNotNull drops whichever part comes back null, so with only one present no " ·
            // " separator appears.
            Text(
                listOfNotNull(Rotulos.de(Rotulos.categoriaPeca, txt(p, "categoria")), txt(p, "part_number_oem"))
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The price column is shown only when num yields a value; the supplier name then falls
        // back to an empty string.
        num(p, "melhor_preco")?.let {
            Column(horizontalAlignment = Alignment.End) {
                Text(moeda(it), style = MaterialTheme.typography.titleMedium, color = Sinal.verde)
                Text(
                    txt(p, "melhor_fornecedor", ""),
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
    val cotacoes = objetos(p, "cotacoes")
    // The divider and quote rows appear only when the part has at least one quote.
    if (cotacoes.isNotEmpty()) {
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        // Only the first four quotes, in array order, get rows; the rest are not shown.
        for (c in cotacoes.take(4)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    txt(c, "fornecedor", "") + " · " + data(txt(c, "data_cotacao")),
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f)
                )
                Text(moeda(num(c, "preco_unit")), style = MaterialTheme.typography.bodySmall)
                // Stores the pair for PecaCard's effect to dispatch; the part half is ignored
                // there.
                TextButton(onClick = { cotar.value = p to c }) { Text("Cotar") }
            }
        }
    }
    // An empty JSONObject marks "all suppliers", and length() == 0 routes it to onCotar; a quote
    // object with no keys would be routed the same way.
    TextButton(onClick = { cotar.value = p to JSONObject() }) { Text("Cotar com todos") }
}

/**
 * Cartão de uma peça: tocar edita; "Cotar" numa cotação abre uma nova com o mesmo fornecedor,
 * e "Cotar com todos" abre uma cotação em branco.
 */
@Composable
internal fun PecaCard(p: JSONObject, onEditar: () -> Unit, onCotar: () -> Unit, onCotarCom: (JSONObject) -> Unit) {
    // Null means no pending click; remember keeps the value across recompositions.
    val cotar = remember { mutableStateOf<Pair<JSONObject, JSONObject>?>(null) }
    LaunchedEffect(cotar.value) {
        val (_, c) = cotar.value ?: return@LaunchedEffect
        // Clearing before dispatch leaves the state empty between clicks; the relaunch that null
        // triggers returns at once.
        cotar.value = null
        if (c.length() == 0) onCotar() else onCotarCom(c)
    }
    WdqCard(onClick = onEditar) { PecaDetalhes(p, cotar) }
}
