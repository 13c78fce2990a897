/*
 * Applies one drag step to a horizontal offset by snapping it, with no animation between frames.
 */
package app.rendato.point.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Mueve la corrida siguiendo el dedo, acotada entre -revelarPx y 0. */
internal suspend fun arrastrarCorrida(
    corrida: Animatable<Float, AnimationVector1D>,
    deltaX: Float,
    revelarPx: Float,
) {
    // Clamping keeps the offset in range; with revelarPx 120, value -100 and delta -50 gives -150,
    // coerced to -120.
    val siguiente = (corrida.value + deltaX).coerceIn(-revelarPx, 0f)
    corrida.snapTo(siguiente)
}
