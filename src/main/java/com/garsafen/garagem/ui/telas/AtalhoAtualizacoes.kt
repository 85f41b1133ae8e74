/*
 * A lazy-list item that, when tapped, asks the shared Nav to open the "atualizacoes" route.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.runtime.Composable
import com.garsafen.garagem.ui.Nav
import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.theme.Marca

/**
 * The class is a composable function value taking LazyItemScope, so an instance can be passed
 * wherever item content of that type is expected. The scope argument itself is never read.
 */
internal class AtalhoAtualizacoes(
  private val nav: Nav,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(
    item: LazyItemScope,
  ) {
    WdqCard(onClick = { nav.abrir("atualizacoes") }) {
      TituloCard("Atualizações", "Versão instalada e a mais nova publicada", Icons.Rounded.SystemUpdate, Marca.gold600)
    }
  }
}
