/*
 * Has the same shape as SumarProductoDeMosaico: it binds one Producto to sumar as a callback that
 * takes no arguments.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.rendato.point.data.Producto

/** Suma [p] al carrito. */
internal class SumarProductoDeRenglon(
    private val p: Producto,
    private val carrito: SnapshotStateMap<Producto, Int>,
    private val avisoCupo: MutableState<String?>,
    private val vaciado: MutableState<Map<Producto, Int>?>,
    private val avisoStock: MutableState<String?>
) : () -> Unit {
    /**
     * Takes the same argument order as the sibling: carrito, then the three states, then p.
     */
    override fun invoke() {
        sumar(carrito, avisoCupo, vaciado, avisoStock, p)
    }
}
