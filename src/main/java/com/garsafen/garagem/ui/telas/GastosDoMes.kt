/*
 * Content for one month of spending. It shows a header with the month and total, two bars for
 * preventive and corrective spending scaled by the caller's maior, and a caption with both
 * amounts. Amounts are read from the JSON with num, and a missing amount counts as 0 for its bar.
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

import com.garsafen.garagem.data.moeda
import com.garsafen.garagem.data.num
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.componentes.Barra
import com.garsafen.garagem.ui.theme.Marca
import com.garsafen.garagem.ui.theme.Sinal

import org.json.JSONObject

/** Conteúdo do card de um mês de gastos: total, barras de preventiva e corretiva, e legenda. */
internal class GastosDoMes(
    private val resumo: JSONObject,
    private val maior: Double,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        Row {
            val mes = resumo.txt("ano_mes", "")
            // A value shaped YYYY-MM displays as MM/YYYY, taking the last two characters and then
            // the first four. A missing key shows just "/".
            Text(text = "${mes.takeLast(2)}/${mes.take(4)}", modifier = Modifier.weight(1f))
            Text(text = resumo.num("total").moeda(), fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(6.dp))
        // Example: preventiva 150 with maior 600 fills a quarter of the bar. With maior 0, the
        // division yields NaN or infinity instead of throwing.
        Barra(((resumo.num("preventiva") ?: 0.0) / maior).toFloat(), Marca.teal500)
        Spacer(Modifier.height(4.dp))
        Barra(((resumo.num("corretiva") ?: 0.0) / maior).toFloat(), Sinal.amarelo)
        // The caption passes possibly null amounts to moeda, which handles the missing case.
        Text(
            text = "Preventiva ${resumo.num("preventiva").moeda()} · Corretiva ${resumo.num("corretiva").moeda()}",
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
