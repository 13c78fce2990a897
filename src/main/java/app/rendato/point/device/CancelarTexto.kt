/*
 * Composable text for a Cancel button, meant to be used inside a Row.
 */
package app.rendato.point.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Texto del botón "Cancelar", en negro. */
@Composable
fun RowScope.CancelarTexto() {
    // The text and its black colour are fixed, and callers have no parameter to change them.
    Text("Cancelar", color = Color.Black)
}
