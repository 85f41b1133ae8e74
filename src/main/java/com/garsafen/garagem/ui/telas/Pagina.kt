/*
 * Holds one page's icon, color, title and text as immutable, value-equal data.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class Pagina(val icone: ImageVector, val cor: Color, val titulo: String, val texto: String)
