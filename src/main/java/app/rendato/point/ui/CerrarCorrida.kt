/*
 * Animates the offset back to zero, suspending until the animation finishes or another animation
 * on it cancels this one.
 */
package app.rendato.point.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Vuelve la corrida a su posición de reposo. */
internal suspend fun cerrarCorrida(corrida: Animatable<Float, AnimationVector1D>) {
    corrida.animateTo(0f)
}
