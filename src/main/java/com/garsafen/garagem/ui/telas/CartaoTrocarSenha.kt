/*
 * A lazy-list card that starts the password change by setting the shared trocarSenha flag to true.
 * Whoever owns that flag decides what appears next. Instead of using TituloCard, it draws its own
 * row of key icon, label and chevron in Cores colors.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garsafen.garagem.ui.componentes.WdqCard

internal class CartaoTrocarSenha(private val trocarSenha: MutableState<Boolean>) :
    @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(item: LazyItemScope) {
      // Remembered with no keys, so the same lambda, bound to the first trocarSenha seen at this
      // position, is reused across recompositions.
      val onClick: () -> Unit = remember { { trocarSenha.value = true } }
      WdqCard(onClick = onClick) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Icon(Icons.Filled.VpnKey, null, tint = Cores.Acento)
                        // weight(1f) gives the label the remaining width, which pushes the chevron
                        // to the right edge.
                        Text("Trocar a senha", Modifier.weight(1f).padding(start = 12.dp), color = Cores.Texto)
                        Icon(Icons.Filled.ChevronRight, null, tint = Cores.Mudo)
                    }
                }
  }
}
