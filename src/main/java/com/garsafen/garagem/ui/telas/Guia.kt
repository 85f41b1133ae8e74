/*
 * Stores two guide flags in private shared preferences: whether the intro was seen and whether the
 * steps were hidden. Each flag reads false until it is written.
 */
package com.garsafen.garagem.ui.telas

import android.content.Context

object Guia {
    private const val PREFS = "garagem_guia"

    fun apresentacaoVista(c: Context): Boolean = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("apresentacao", false)
    /**
     * Passing vista = false resets the intro flag, while nothing here clears the steps flag once
     * set.
     */
    fun marcarApresentacao(c: Context, vista: Boolean = true) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("apresentacao", vista).apply()
    }

    fun passosEscondidos(c: Context): Boolean = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("passos_ocultos", false)
    fun esconderPassos(c: Context) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("passos_ocultos", true).apply()
    }
}
