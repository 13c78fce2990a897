/*
 * Forces a catalogue reload and turns an API failure into a message in the shared error state.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import app.rendato.point.RendaToPointApp
import app.rendato.point.data.ApiError

// ── Datos ────────────────────────────────────────────────────────────────────────

// Recarga el catálogo forzando la carga; si falla, deja el mensaje en el error.
internal suspend fun cajaPantallaCargarCatalogo(
    app: RendaToPointApp,
    error: MutableState<String?>,
) {
    try {
        // Only ApiError is caught, so other exceptions escape, and a successful load leaves error
        // unchanged.
        app.catalogo.cargar(true)
    } catch (e: ApiError) {
        error.value = e.message
    }
}
