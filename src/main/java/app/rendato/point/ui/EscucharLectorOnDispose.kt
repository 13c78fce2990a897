/*
 * Ends a listener registration on the USB reader when its Compose effect leaves the composition.
 */
package app.rendato.point.ui

import androidx.compose.runtime.DisposableEffectResult
import app.rendato.point.device.LectorUsb

/** Suelta el oyente del lector USB al desecharse el efecto. */
class EscucharLectorOnDispose(
    private val oyente: (String) -> Unit,
) : DisposableEffectResult {

    override fun dispose() {
        // Passes the listener captured at construction, so the effect must build this with the
        // instance it registered.
        LectorUsb.soltar(oyente)
    }
}
