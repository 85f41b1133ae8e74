package com.garsafen.garagem.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Paleta-base da Garagem App:
 * azul profundo institucional + teal operacional + acento dourado.
 */
object Marca {
    val Navy950 = Color(0xFF07111F)        // fundo escuro
    val Navy900 = Color(0xFF0B1A30)
    /**
     * Navy800 is the light primary, the dark primaryContainer and the start of HeroGradiente.
     */
    val Navy800 = Color(0xFF13294B)        // primário institucional
    val Navy600 = Color(0xFF2A4A78)

    val Teal300 = Color(0xFF5EEAD4)        // primário no escuro
    val Teal500 = Color(0xFF14B8A6)

    val Gold400 = Color(0xFFE9C46A)        // acento (terciário no escuro)
    val Gold600 = Color(0xFFB8893B)
}
