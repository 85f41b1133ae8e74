/*
 * Lazy-list item for the admin shortcut: a card with a title, subtitle, admin icon and gold
 * accent. Tapping the card calls nav.abrir with the "admin" route.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.runtime.Composable
import com.garsafen.garagem.ui.Nav
import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.theme.Marca

internal class AtalhoAdmin(
  private val nav: Nav,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(
    item: LazyItemScope,
  ) {
    WdqCard(onClick = { nav.abrir("admin") }) {
      TituloCard("Administrador", "Contas, uso do sistema e registros", Icons.Rounded.AdminPanelSettings, Marca.gold600)
    }
  }
}
