/*
 * Renders one suggested maintenance interval from a JSON object, with a status tag. situacao picks
 * both the tag and the lines shown: REMOVER hides the suggested interval, DIFERENTE and REMOVER
 * add the current one, and the reason line always shows. When mudavel is true, a checkbox adds cod
 * to or removes it from the shared marcados list, so the selection lives with the caller.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garsafen.garagem.data.int
import com.garsafen.garagem.data.sim
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.componentes.Etiqueta
import com.garsafen.garagem.ui.theme.Marca
import com.garsafen.garagem.ui.theme.Sinal

import org.json.JSONObject

internal class ConteudoSugestao(
    private val mudavel: Boolean,
    private val marcados: SnapshotStateList<String>,
    private val cod: String,
    private val situacao: String?,
    private val sugestao: JSONObject
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row {
            if (mudavel) {
                // checked is read from marcados, and the callback only edits that list. The box
                // updates through the recomposition that the list change triggers.
                Checkbox(
                    checked = cod in marcados,
                    onCheckedChange = { marcar ->
                        if (marcar) marcados.add(cod) else marcados.remove(cod)
                    }
                )
            }
            // The text column gets a 12.dp top offset only when the checkbox is present.
            Column(Modifier.weight(1f).padding(top = if (mudavel) 12.dp else 0.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        txt(sugestao, "item", ""),
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleSmall
                    )
                    // Any situacao outside the three listed values, including null, is tagged
                    // "Igual" in green.
                    val (rotulo, cor) = when (situacao) {
                        "NOVO" -> "Novo" to Marca.teal500
                        "DIFERENTE" -> "Ajustar" to Sinal.amarelo
                        "REMOVER" -> "Remover" to Sinal.vermelho
                        else -> "Igual" to Sinal.verde
                    }
                    Etiqueta(rotulo, cor)
                }
                if (situacao != "REMOVER") {
                    // The critico flag decides whether the trip-blocking note is appended after
                    // the suggested interval.
                    Text(
                        "Sugerido: ${intervalo(int(sugestao, "km"), int(sugestao, "meses"))}" +
                                if (sim(sugestao, "critico")) " · trava viagem se vencer" else "",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (situacao == "DIFERENTE" || situacao == "REMOVER") {
                    // Reads atual_km and atual_meses, the interval currently in effect, which the
                    // code shows for items being changed or removed.
                    Text(
                        "Hoje: ${intervalo(int(sugestao, "atual_km"), int(sugestao, "atual_meses"))}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // A missing reason still takes an empty line with its 2.dp top padding.
                Text(
                    txt(sugestao, "motivo", ""),
                    Modifier.padding(top = 2.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
