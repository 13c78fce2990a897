/*
 * Binds one Producto to sumar as a no-argument callback. Callers can then trigger it without
 * passing the carrito, avisoCupo, vaciado or avisoStock states themselves.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.rendato.point.data.Producto

/** Suma [p] al carrito. */
internal class SumarProductoDeMosaico(
    private val p: Producto,
    private val carrito: SnapshotStateMap<Producto, Int>,
    private val avisoCupo: MutableState<String?>,
    private val vaciado: MutableState<Map<Producto, Int>?>,
    private val avisoStock: MutableState<String?>
) : () -> Unit {
    /**
     * The product is the last argument, after the cart and the three message states.
     */
    override fun invoke() {
        sumar(carrito, avisoCupo, vaciado, avisoStock, p)
    }
}
