/*
 * Renders a confirm label inside a Row, choosing its wording and color from the shared excluir
 * state and the fixed emUso flag; reading excluir.value here makes the label recompose whenever
 * that state changes.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Label of the RemoverCarro confirm button: the text and color depend on whether the car is being deleted
internal class RotuloConfirmarRemocao(
    private val emUso: Boolean,
    private val excluir: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // excluir takes priority over emUso: with both true the text is "Excluir", and only when
        // excluir is false does emUso pick between the other two.
        val texto = if(excluir.value){
            "Excluir"
        }
        else if(emUso){
            "Marcar fora de uso"
        }
        else {
            "Reativar"
        }
        // Color ignores emUso, so both non-delete texts share the primary color.
        val cor =
            if(excluir.value){
                MaterialTheme.colorScheme.error
            }
            else{
                MaterialTheme.colorScheme.primary
            }
        Text(
            text = texto,
            color = cor
        )
    }
}
