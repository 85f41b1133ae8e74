/*
 * A lazy-list card that starts a data export and reflects its state. A tap sets exportando and
 * launches ExecutarExportacao in escopo. That job writes any error to erroExportar and clears
 * exportando when done, so the title and subtitle switch back on their own. The subtitle shows the
 * last error in place of the description until a later export succeeds.
 */
package com.garsafen.garagem.ui.telas

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.theme.Marca

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Item do card “Exportar meus dados”: dispara a exportação e exibe o estado (progresso/erro).
 */
internal class CartaoExportar(
    private val escopo: CoroutineScope,
    private val context: Context,
    private val exportando: MutableState<Boolean>,
    private val erroExportar: MutableState<String?>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        WdqCard(
            onClick = {
                // Ignora novos toques enquanto uma exportação ainda está em andamento
                if (!exportando.value) {
                    // Set synchronously inside the click, before launching, so a second tap
                    // arriving before the job starts already sees true and is ignored.
                    exportando.value = true
                    // The job object itself is the launch block. It receives the coroutine scope
                    // but does not use it.
                    escopo.launch(block = ExecutarExportacao(context, erroExportar, exportando))
                }
            },
            conteudo = {
                TituloCard(
                    titulo = if (exportando.value) "Preparando seus dados\u2026" else "Exportar meus dados",
                    subtitulo = erroExportar.value
                        ?: "C\u00f3pia de tudo (carros, servi\u00e7os, viagens) em um arquivo para guardar no Drive ou enviar",
                    icone = Icons.Rounded.CloudDownload,
                    accent = Marca.teal500
                )
            }
        )
    }
}
