/*
 * Draws one checklist entry held in a JSONObject as a row with a checkbox and the entry's text, as
 * a composable lambda on ColumnScope. The box's checked state and the text colour both follow the
 * entry's "concluido" flag. A change of the box goes to MarcarItemChecklist, built from onMarcar
 * and the entry.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garsafen.garagem.data.sim
import com.garsafen.garagem.data.txt
import org.json.JSONObject

internal class LinhaChecklist internal constructor(
    val i: JSONObject,
    val onMarcar: (JSONObject) -> Unit,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val feito = sim(i, "concluido")
            // The handler is remembered with onMarcar and i as keys, so a new one is built only
            // when either of them changes between recompositions.
            Checkbox(
                checked = feito,
                onCheckedChange = remember(onMarcar, i) { MarcarItemChecklist(onMarcar, i) },
            )
            // Mandatory items get a marker after their text
            val texto = txt(i, "item", "") + if (sim(i, "obrigatorio")) "  \u2757" else ""
            // A weight of 1f gives the text all the width the checkbox leaves, and finished
            // entries switch to onSurfaceVariant.
            Text(
                texto,
                modifier = Modifier.weight(1f),
                color = if (sim(i, "concluido")) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
