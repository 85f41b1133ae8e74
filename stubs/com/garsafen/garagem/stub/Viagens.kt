/*
 * STAND-IN server (see Servidor.kt): PROVISÓRIO.
 */
package com.garsafen.garagem.stub

class Viagens(private val s: Servidor) {
    fun registrar() {}
}
