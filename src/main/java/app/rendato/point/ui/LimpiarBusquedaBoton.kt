/*
 * Renders a text button that resets the search state it shares with other composables to an empty
 * string, so every reader sees no query.
 */
package app.rendato.point.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Botón que limpia el texto de búsqueda. */
class LimpiarBusquedaBoton(
    private val busqueda: MutableState<String>,
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = { busqueda.value = "" },
            content = { Text("Limpiar", color = Paleta.violetaClaro) },
        )
    }
}
