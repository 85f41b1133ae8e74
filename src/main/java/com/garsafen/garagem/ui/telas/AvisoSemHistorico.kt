/*
 * Card content telling the user how many maintenance items still lack history, shown with the
 * amber signal color. The count is fixed at construction and inserted into the title as given,
 * including zero.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.runtime.Composable

import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.theme.Sinal

/** Aviso dos itens de manutenção que ainda não têm histórico. */
internal class AvisoSemHistorico(
    private val semHistorico: Int,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // "item(ns)" lets one wording cover both singular and plural counts.
        TituloCard(
            titulo = "$semHistorico item(ns) sem histórico",
            subtitulo = "Toque em cada um e informe a última vez que foi feito. Assim o app calcula quando vence.",
            icone = Icons.Rounded.History,
            accent = Sinal.amarelo,
        )
    }
}
