package com.garsafen.garagem.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Paleta-base da Garagem App:
 * azul profundo institucional + teal operacional + acento dourado.
 */
object Marca {
    val navy950 = Color(0xFF07111F)        // fundo escuro
    val navy900 = Color(0xFF0B1A30)
    /**
     * navy800 is the light primary, the dark primaryContainer and the start of HeroGradiente.
     */
    val navy800 = Color(0xFF13294B)        // primário institucional
    val navy600 = Color(0xFF2A4A78)

    val teal300 = Color(0xFF5EEAD4)        // primário no escuro
    val teal500 = Color(0xFF14B8A6)

    val gold400 = Color(0xFFE9C46A)        // acento (terciário no escuro)
    val gold600 = Color(0xFFB8893B)
}
