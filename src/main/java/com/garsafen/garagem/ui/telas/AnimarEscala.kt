/*
 * Suspending effect that animates escala to 1f over 1300 ms with FastOutSlowInEasing. It returns
 * only when the animation ends or its coroutine is cancelled.
 */
package com.garsafen.garagem.ui.telas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

/** Anima a escala do logo até o tamanho final. */
internal class AnimarEscala(
    private val escala: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        escala.animateTo(1f, tween(1300, easing = FastOutSlowInEasing))
    }
}
