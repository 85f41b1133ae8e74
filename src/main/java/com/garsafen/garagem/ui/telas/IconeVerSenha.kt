/*
 * Draws a password visibility icon as a composable function object; it reads a shared Boolean
 * state and shows the crossed-out eye while the password is visible.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Ícone que alterna entre mostrar e esconder a senha. */
internal class IconeVerSenha(
    private val senhaVisivelEstado: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state's value here makes Compose redraw the icon whenever that state
        // changes.
        Icon(
            if (senhaVisivelEstado.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
            contentDescription = "Mostrar senha",
        )
    }
}
