/*
 * Immutable value pairing a tab's rota and rotulo strings with an ImageVector icone.
 */
package com.garsafen.garagem.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Aba(val rota: String, val rotulo: String, val icone: ImageVector)
