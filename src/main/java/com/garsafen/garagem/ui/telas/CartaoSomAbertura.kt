/*
 * A settings card for the startup engine sound. Tapping the card and flipping the Switch both
 * change the same state. Each path calls SomAbertura.definir right after updating somAbertura, so
 * the shown state and the stored setting change together.
 */
package com.garsafen.garagem.ui.telas

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garsafen.garagem.ui.componentes.TituloCard
import com.garsafen.garagem.ui.componentes.WdqCard
import com.garsafen.garagem.ui.theme.Marca

internal class CartaoSomAbertura(
    private val context: Context,
    private val somAbertura: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // A card tap flips the current value, while the Switch passes its target value. Both paths
        // leave somAbertura and the stored setting equal.
        WdqCard(
            onClick = {
                somAbertura.value = !somAbertura.value
                SomAbertura.definir(context, somAbertura.value)
            },
            conteudo = {
                TituloCard(
                    titulo = "Som na abertura",
                    subtitulo = "Motor dando partida ao abrir o app (não toca no modo silencioso)",
                    icone = Icons.AutoMirrored.Rounded.VolumeUp,
                    accent = Marca.gold600,
                    acao = {
                        Switch(
                            checked = somAbertura.value,
                            onCheckedChange = { ativo: Boolean ->
                                somAbertura.value = ativo
                                SomAbertura.definir(context, ativo)
                            }
                        )
                    }
                )
            }
        )
    }
}
