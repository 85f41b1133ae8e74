/*
 * Shows a trip cost card read from a JSONObject: a title and a gap, then one LinhaValor row per
 * amount, each formatted by moeda from the value num reads. Planned total, spent so far and
 * planned per person always appear. The budget row and its margin row appear only when num finds
 * "orcamento_total".
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.data.moeda
import com.garsafen.garagem.data.num
import com.garsafen.garagem.ui.componentes.LinhaValor
import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.theme.Marca
import com.garsafen.garagem.ui.theme.Sinal
import kotlin.math.abs
import org.json.JSONObject

internal class ResumoCustos internal constructor(
    val c: JSONObject,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        TituloCard(
            "Custos da viagem", "Previsto pelo roteiro x gasto de verdade",
            Icons.Rounded.Payments, Marca.gold600,
        )
        Spacer(Modifier.height(8.dp))
        LinhaValor("Total previsto", moeda(num(c, "total_previsto")), true)
        LinhaValor("Gasto at\u00e9 agora", moeda(num(c, "total_realizado")))
        LinhaValor("Por pessoa (previsto)", moeda(num(c, "previsto_por_pessoa")))
        val orcamento = num(c, "orcamento_total")
        // When num gives null for the budget, both budget rows are skipped.
        if (orcamento != null) {
            // A missing margin counts as 0.0, so it shows as a surplus of zero.
            val folga = num(c, "folga_orcamento") ?: 0.0
            LinhaValor("Or\u00e7amento", moeda(orcamento))
            // The sign picks the label and colour, while abs shows the amount unsigned: a margin
            // of -150.0 appears as 150.0 under "Estouro previsto" in red.
            LinhaValor(
                if (folga >= 0.0) "Sobra prevista" else "Estouro previsto",
                moeda(abs(folga)),
                cor = if (folga >= 0.0) Sinal.verde else Sinal.vermelho,
            )
        }
    }
}
