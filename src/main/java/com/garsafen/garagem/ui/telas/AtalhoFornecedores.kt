/*
 * A lazy-list item that, when tapped, asks the shared Nav to open the "fornecedores" route.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.runtime.Composable
import com.garsafen.garagem.ui.Nav
import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.theme.Marca

/**
 * The class is a composable function value over LazyItemScope, so an instance can be given to a
 * lazy list as item content. The scope argument is never read.
 */
internal class AtalhoFornecedores(
  private val nav: Nav,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(
    item: LazyItemScope,
  ) {
    WdqCard(onClick = { nav.abrir("fornecedores") }) {
      TituloCard("Fornecedores", "Oficinas, autopeças e seus contatos", Icons.Rounded.Storefront, Marca.teal500)
    }
  }
}
