/*
 * Draws one grid cell for the product at an index and takes its quantity from the shared cart map,
 * where a missing entry counts as zero. Because the cell reads the cart and the busy flag during
 * composition, it recomposes when either of them changes, and its enabled state follows the busy
 * flag.
 */
package app.rendato.point.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.rendato.point.data.Producto

class CajaPantallaGridItemContent(
    private val items: List<Producto>,
    private val carrito: SnapshotStateMap<Producto, Int>,
    private val ocupado: MutableState<Boolean>,
    private val avisoCupo: MutableState<String?>,
    private val vaciado: MutableState<Map<Producto, Int>?>,
    private val avisoStock: MutableState<String?>,
) {
    @Composable
    fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val producto = items[index]
        val cantidad = carrito[producto] ?: 0
        val puedeTocar = !ocupado.value
        val hayCarrito = carrito.isNotEmpty()
        // The product is the key, so the handler survives recompositions and is rebuilt only when
        // a different product lands on this index.
        val click =
            remember(producto) {
                SumarProductoDeMosaico(producto, carrito, avisoCupo, vaciado, avisoStock)
            }
        MosaicoDeProducto(
            producto = producto,
            cantidad = cantidad,
            habilitado = puedeTocar,
            carritoConContenido = hayCarrito,
            onClick = click,
        )
    }
}
