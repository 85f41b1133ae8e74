/*
 * Checks the app's start: with the clock paused the opening tagline shows, and once the clock runs
 * the app reaches Login without a session, or the tabs when `conta()` has saved one.
 */
package com.garsafen.garagem

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class InicioTest : Base() {
    @Test fun semSessaoAberturaDepoisLogin() {
        compose.mainClock.autoAdvance = false
        abrir()
        compose.onNodeWithText("Seu carro em dia, sua viagem tranquila").assertExists()
        compose.mainClock.autoAdvance = true
        espera("Primeira vez? Criar conta").assertIsDisplayed()
    }

    @Test fun comSessaoGuardadaAbreAsAbas() {
        conta()
        abrir()
        espera("Primeiros passos")
        compose.onNodeWithText("Garagem").assertExists()
    }
}
