/*
 * sumar, the Caja's "one more unit" of a product: Cupo.motivoParaNoAgregar decides. A refusal
 * keeps the order as it was and leaves the reason in avisoCupo; an allowed unit is added, shows the
 * product's stock note and drops the cancelled order that the screen offered to restore.
 */
package app.rendato.point

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import app.rendato.point.data.Producto
import app.rendato.point.ui.sumar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SumarTest {
    private val carrito = mutableStateMapOf<Producto, Int>()
    private val avisoCupo = mutableStateOf<String?>(null)
    private val vaciado = mutableStateOf<Map<Producto, Int>?>(null)
    private val avisoStock = mutableStateOf<String?>(null)

    private fun producto(id: Long, cupo: Int?, motivo: String? = null, stock: String? = null) =
        Producto(id, "P$id", 100.0, categoria = null, sinStock = stock, cupoQuedan = cupo, cupoTotal = 5, cupoMotivo = motivo)

    private fun sumar(p: Producto) = sumar(carrito, avisoCupo, vaciado, avisoStock, p)

    @Test fun sinCupoNoSumaYDejaElMotivo() {
        val ultimo = producto(1, 1)
        val cancelado = mapOf(producto(9, null) to 2)
        carrito[ultimo] = 1
        vaciado.value = cancelado
        sumar(ultimo)
        assertEquals("De P1 queda 1 esta noche: ya está en el pedido.", avisoCupo.value)
        sumar(producto(2, 0, motivo = "El promo se terminó."))
        assertEquals("El promo se terminó.", avisoCupo.value)
        sumar(producto(3, -1))
        assertTrue(avisoCupo.value!!, avisoCupo.value!!.startsWith("P3 se agotó: se vendieron las 5 unidades"))
        assertEquals(mapOf(ultimo to 1), carrito.toMap())
        assertEquals(cancelado, vaciado.value)
    }

    @Test fun conCupoSumaAvisaElStockYOlvidaElCancelado() {
        val p = producto(1, 2, stock = "Quedan 2 de P1 en stock.")
        avisoCupo.value = "De P1 quedan 2 esta noche: ya están todas en el pedido."
        vaciado.value = mapOf(p to 3)
        sumar(p)
        sumar(p)
        assertEquals(2, carrito[p])
        assertNull(avisoCupo.value)
        assertEquals("Quedan 2 de P1 en stock.", avisoStock.value)
        assertNull(vaciado.value)
        sumar(p)
        assertEquals("De P1 quedan 2 esta noche: ya están todas en el pedido.", avisoCupo.value)
        // Sin cupo siempre se suma, y sin aviso de stock se borra el anterior.
        val libre = producto(4, null)
        repeat(3) { sumar(libre) }
        assertEquals(3, carrito[libre])
        assertNull(avisoCupo.value)
        assertNull(avisoStock.value)
    }
}
