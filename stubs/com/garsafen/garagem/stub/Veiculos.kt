/*
 * STAND-IN server (see Servidor.kt): PROVISÓRIO.
 */
package com.garsafen.garagem.stub

class Veiculos(private val s: Servidor) {
    fun registrar() {}
}
