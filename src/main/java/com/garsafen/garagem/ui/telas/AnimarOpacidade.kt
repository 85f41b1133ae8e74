/*
 * Suspending effect that animates opacidade to 1f with a 1000 ms tween and default easing. It
 * suspends until the animation completes.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

/** Anima a opacidade da abertura até ficar totalmente visível. */
internal class AnimarOpacidade(
    private val opacidade: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        opacidade.animateTo(1f, tween(1000))
    }
}
