/*
 * Plain data holder pairing a slug and nome with an integer br.
 */
package com.garsafen.garagem.ui.componentes

data class Marca(val slug: String, val nome: String, val br: Int)
