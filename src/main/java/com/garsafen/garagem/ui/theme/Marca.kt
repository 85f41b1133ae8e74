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

    // os mesmos tons, com a grafia das telas
    @get:JvmName("navy800") val navy800 get() = Navy800
    @get:JvmName("navy950") val navy950 get() = Navy950
    @get:JvmName("teal300") val teal300 get() = Teal300
    @get:JvmName("teal500") val teal500 get() = Teal500
    @get:JvmName("gold400") val gold400 get() = Gold400
    @get:JvmName("gold600") val gold600 get() = Gold600
}
