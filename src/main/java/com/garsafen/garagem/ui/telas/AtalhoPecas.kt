/*
 * A lazy-list item that, when tapped, asks the shared Nav to open the "pecas" route.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.runtime.Composable
import com.garsafen.garagem.ui.Nav
import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.theme.Marca

/**
 * The class is a composable function value over LazyItemScope, so an instance serves directly as
 * lazy-list item content. The scope argument is never read.
 */
internal class AtalhoPecas(
  private val nav: Nav,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(
    item: LazyItemScope,
  ) {
    WdqCard(onClick = { nav.abrir("pecas") }) {
      TituloCard("Peças", "Peças do carro e cotações de preço", Icons.Rounded.Inventory2, Marca.teal500)
    }
  }
}
