/*
 * Content for one expense category. It shows the category label and planned amount on one row,
 * then two bars for the planned and spent amounts, then a line with the spent amount. Both bars
 * are fractions of maior, which the caller supplies, so rows built with the same maior have
 * comparable bars.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.data.Rotulos
import com.garsafen.garagem.data.moeda
import com.garsafen.garagem.data.num
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.componentes.Barra
import com.garsafen.garagem.ui.theme.Marca
import org.json.JSONObject

internal class CustoCategoria internal constructor(
    val cat: JSONObject,
    val maior: Double,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        Row {
            Text(
                Rotulos.de(
                    Rotulos.categoriaDespesa,
                    txt(cat, "categoria"),
                ),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
            )
            // moeda receives the value even when num returns null, so how a missing amount is
            // formatted depends on moeda.
            Text(moeda(num(cat, "previsto")))
        }
        // Example: previsto 300 with maior 1200 gives a bar of 0.25. A missing value counts as 0
        // and gives an empty bar. With maior 0, the division yields NaN or infinity instead of
        // throwing.
        Spacer(Modifier.height(6.dp))
        // Bars are scaled against the largest category value
        Barra(((num(cat, "previsto") ?: 0.0) / maior).toFloat(), Marca.teal500)
        Spacer(Modifier.height(4.dp))
        // The spent bar uses gold so it stands apart from the teal planned bar above it.
        Barra(((num(cat, "realizado") ?: 0.0) / maior).toFloat(), Marca.gold400)
        Text(
            "Gasto: " + moeda(num(cat, "realizado")),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
