/*
 * A lazy-list card that logs the user out. A tap launches a coroutine in escopo that first awaits
 * Sessao.sair(context) and only afterwards calls onSair.
 */
package com.garsafen.garagem.ui.telas

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.runtime.Composable
import com.garsafen.garagem.data.Sessao
import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.theme.Sinal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CartaoSair(
  private val escopo: CoroutineScope,
  private val context: Context,
  private val onSair: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(
    item: LazyItemScope,
  ) {
    WdqCard(onClick = {
      escopo.launch {
        // onSair runs only after sair returns. If sair throws, onSair is not called.
        Sessao.sair(context)
        onSair()
      }
    }) {
      TituloCard("Sair", "Encerrar a sessão neste celular", Icons.AutoMirrored.Rounded.Logout, Sinal.vermelho)
    }
  }
}
