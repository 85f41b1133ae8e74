/*
 * Toggles a code in the marcados snapshot list: removes it when present, otherwise appends it.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AlternarSugestao(
    private val marcados: SnapshotStateList<String>,
    private val cod: String
) : () -> Unit {
    override fun invoke() {
        if (cod in marcados) marcados.remove(cod) else marcados.add(cod)
    }
}
