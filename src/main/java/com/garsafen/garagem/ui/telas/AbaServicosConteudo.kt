/*
 * Renders one service record held as a JSONObject into the surrounding column. The layout is a
 * header with description, date/km/workshop line, total and a type tag, then the item rows,
 * attachment thumbnails and an action row. Fields are read through the
 * txt/num/data/km/moeda/objetos helpers, and no state is kept. User actions leave through the
 * callbacks, each of which receives the same servico object. onItem serves both the per-row edit
 * buttons and the add button, which passes a null item.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.data.Rotulos
import com.garsafen.garagem.data.data
import com.garsafen.garagem.data.km
import com.garsafen.garagem.data.moeda
import com.garsafen.garagem.data.num
import com.garsafen.garagem.data.objetos
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.componentes.Etiqueta
import com.garsafen.garagem.ui.componentes.MiniaturasAnexos
import com.garsafen.garagem.ui.theme.Marca
import com.garsafen.garagem.ui.theme.Sinal
import org.json.JSONObject

@Composable
internal fun ColumnScope.AbaServicosConteudo(
    servico: JSONObject,
    onVerFoto: (JSONObject) -> Unit,
    onItem: (servico: JSONObject, item: JSONObject?) -> Unit,
    onFotos: (JSONObject) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(txt(servico, "descricao", ""), style = MaterialTheme.typography.titleSmall)
            // listOfNotNull drops whichever of date, km and workshop comes back null, so the
            // separators only join the present parts, and the line is empty when all three are
            // missing.
            Text(
                listOfNotNull(data(txt(servico, "data_servico")), km(num(servico, "km")), txt(servico, "oficina")).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(moeda(num(servico, "total")), style = MaterialTheme.typography.titleMedium)
            // The tag is amber only for the exact type "CORRETIVA"; any other type, including a
            // missing one, is teal.
            Etiqueta(
                Rotulos.de(Rotulos.tipoServico, txt(servico, "tipo")),
                if (txt(servico, "tipo") == "CORRETIVA") Sinal.amarelo else Marca.teal500
            )
        }
    }
    val itens = objetos(servico, "itens")
    if (itens.isNotEmpty()) {
        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        itens.forEach { item ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A check mark is appended whenever plano_item reads as non-null.
                Text(
                    txt(item, "descricao", "") + if (txt(item, "plano_item") != null) " ✓" else "",
                    Modifier.weight(1f), style = MaterialTheme.typography.bodySmall
                )
                // The line amount is quantity times unit price, with a missing quantity counted as
                // 1 and a missing price as 0, so 2 × 35.5 shows 71.0 and a missing price shows
                // 0.0.
                Text(
                    moeda((num(item, "quantidade") ?: 1.0) * (num(item, "preco_unit") ?: 0.0)),
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton({ onItem(servico, item) }) { Text("Editar") }
            }
        }
    }
    // anexos is read once and feeds both the thumbnails and the button count, so with no photos
    // the thumbnails are skipped while the button still shows 0.
    val anexos = objetos(servico, "fotos")
    if (anexos.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        MiniaturasAnexos(anexos, onVerFoto)
    }
    Spacer(Modifier.height(8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        FilledTonalButton({ onFotos(servico) }) {
            Text("📷 ${anexos.size} anexo(s)", style = MaterialTheme.typography.labelSmall)
        }
        // The null item is what separates adding from the per-row Editar calls.
        TextButton({ onItem(servico, null) }) { Text("+ Item") }
    }
}
