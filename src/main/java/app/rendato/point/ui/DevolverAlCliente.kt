/*
 * Requests a refund of a pending charge through the app's API and reports the outcome into Compose
 * state.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import app.rendato.point.RendaToPointApp
import app.rendato.point.data.ApiError
import app.rendato.point.data.CobroPendiente

internal suspend fun devolverAlCliente(
    app: RendaToPointApp,
    cobro: CobroPendiente,
    clave: String,
    error: MutableState<String?>,
    devolviendo: MutableState<Boolean>,
    onListo: (String) -> Unit,
) {
    try {
        // onListo runs only if devolverCobro returns, and it receives that call's String result.
        onListo(
            app.api.devolverCobro(cobro.uuid, clave),
        )
    } catch (fracaso: ApiError) {
        // Only ApiError is caught here; any other exception propagates to the caller.
        error.value = fracaso.message
    } finally {
        // The in-progress flag is cleared on success and failure alike.
        devolviendo.value = false
    }
}
