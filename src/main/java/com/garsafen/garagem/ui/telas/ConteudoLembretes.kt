/*
 * Card content for the phone reminders setting. A TituloCard's Switch shows lembretes and forwards
 * every change to alternarLembretes, together with the context and the permission launcher.
 */
package com.garsafen.garagem.ui.telas

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.theme.Marca

/**
 * pedirPermissao takes a String input and yields a Boolean result.
 */
internal class ConteudoLembretes(
    private val context: Context,
    private val pedirPermissao: ManagedActivityResultLauncher<String, Boolean>,
    private val lembretes: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(colunaScope: ColumnScope) {
        // The Switch never writes lembretes itself. It moves only when alternarLembretes changes
        // that state.
        TituloCard(
            titulo = "Lembretes no celular",
            subtitulo = "Avisa quando uma manutenção vence e conta os dias para a viagem",
            icone = Icons.Rounded.NotificationsActive,
            accent = Marca.gold600,
            acao = {
                Switch(
                    checked = lembretes.value,
                    onCheckedChange = { ativo: Boolean ->
                        alternarLembretes(context, pedirPermissao, lembretes, ativo)
                    }
                )
            }
        )
    }
}
