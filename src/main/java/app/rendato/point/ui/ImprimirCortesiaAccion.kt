/*
 * Bundles the app, the unprinted-state holder and a cortesía so that a coroutine can run
 * imprimirCortesia with them just by invoking this object.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import app.rendato.point.RendaToPointApp
import app.rendato.point.data.Cortesia

/** Imprime la cortesía con `imprimirCortesia`. */
class ImprimirCortesiaAccion(
    private val app: RendaToPointApp,
    private val sinImprimir: MutableState<String?>,
    private val cortesia: Cortesia,
) {
    suspend operator fun invoke() = imprimirCortesia(app, sinImprimir, cortesia)
}
