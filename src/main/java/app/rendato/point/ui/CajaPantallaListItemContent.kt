/*
 * Draws one list row for the product at an index and takes its quantity from the shared cart map,
 * where a missing entry counts as zero. Unlike the grid cell, it does not pass on whether the cart
 * has content. Because it reads the cart and the busy flag during composition, the row recomposes
 * when they change.
 */
package app.rendato.point.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.rendato.point.data.Producto

class CajaPantallaListItemContent(
    private val items: List<Producto>,
    private val carrito: SnapshotStateMap<Producto, Int>,
    private val ocupado: MutableState<Boolean>,
    private val avisoCupo: MutableState<String?>,
    private val vaciado: MutableState<Map<Producto, Int>?>,
    private val avisoStock: MutableState<String?>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val producto = items[index]
        val cantidad = carrito[producto] ?: 0
        val puedeTocar = !ocupado.value
        // The product is the key, so the handler is rebuilt only when a different product occupies
        // this index.
        val click =
            remember(producto) {
                SumarProductoDeRenglon(producto, carrito, avisoCupo, vaciado, avisoStock)
            }
        RenglonDeProducto(
            producto = producto,
            cantidad = cantidad,
            habilitado = puedeTocar,
            onClick = click,
        )
    }
}
