/*
 * Builds the summary card for a trip's car tab from the list of pending items and the vehicle
 * nickname. It is a composable function object: the caller invokes it with a ColumnScope, which it
 * does not use, and it passes title, subtitle, icon and signal colour to TituloCard.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Build
import androidx.compose.runtime.Composable
import com.garsafen.garagem.data.txt
import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.theme.Sinal
import org.json.JSONObject

// Cartão-resumo da aba Carro: vermelho se algum item bloqueia, verde sem pendências, amarelo no resto.
internal class AbaCarroCartao(
    private val itens: List<JSONObject>,
    private val apelido: String,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // An empty list counts as ready. With three items the title reads "apelido: 3 item(ns)
        // para olhar". The red check reads each item's "impacto" text, and only when the list is
        // not empty.
        val pronto = itens.isEmpty()
        TituloCard(
            if (pronto) "$apelido em dia para esta viagem"
            else "$apelido: ${itens.size} item(ns) para olhar",
            "Itens vencidos, sem histórico ou que vencem antes da volta. Toque para abrir o carro.",
            Icons.Rounded.Build,
            if (pronto) Sinal.verde
            else if (itens.any { txt(it, "impacto") == "BLOQUEIA" }) Sinal.vermelho
            else Sinal.amarelo)
    }
}
