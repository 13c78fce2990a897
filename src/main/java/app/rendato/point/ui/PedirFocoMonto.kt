/*
 * Moves focus to the amount field and silently drops any failure.
 */
package app.rendato.point.ui

import androidx.compose.ui.focus.FocusRequester

// Pone el foco en el campo de monto, ignorando cualquier error.
fun pedirFocoMonto(foco: FocusRequester) {
    runCatching { foco.requestFocus() }
}
