/*
 * The export job launched by CartaoExportar. It runs exportarDados, clears or sets erroExportar
 * according to the outcome, then resets exportando so the card accepts taps again.
 */
package com.garsafen.garagem.ui.telas

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garsafen.garagem.data.exportarDados
import kotlinx.coroutines.CoroutineScope

internal class ExecutarExportacao(
  private val context: Context,
  private val erroExportar: MutableState<String?>,
  private val exportando: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    runCatching { exportarDados(context) }
      .onSuccess { erroExportar.value = null }
      .onFailure { e -> erroExportar.value = e.message }
    exportando.value = false
  }
}
