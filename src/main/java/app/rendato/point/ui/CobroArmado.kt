/*
 * Asks the API for the order's pending charge. When cash was received, it rejects a result whose
 * QR amount shows that the mixed payment was not applied.
 */
package app.rendato.point.ui

import app.rendato.point.RendaToPointApp
import app.rendato.point.data.ApiError
import app.rendato.point.data.CobroPendiente
import app.rendato.point.data.Producto

/**
 * Arma el cobro pendiente de la comanda; con efectivo (pago mixto) verifica que el
 * QR no salga por el total.
 */
class CobroArmado(
    private val app: RendaToPointApp,
    private val pedido: Map<Producto, Int>,
    private val porProducto: Boolean,
    private val efectivo: Double?,
    private val total: Double,
) {
    suspend operator fun invoke(pagoId: String): CobroPendiente {
        val pendiente = app.api.cobroDeComanda(pedido, porProducto, efectivo, pagoId)
        efectivo?.let { recibido ->
            // Si el QR sale por más del total menos la mitad del efectivo, el pago
            // mixto no se aplicó: rechazarlo.
            if ((pendiente.monto.toDoubleOrNull() ?: 0.0) > total - recibido / 2) {
                throw ApiError(
                    "El sistema todavía no acepta el pago mixto: el QR saldría por el total. " +
                        "Cobralo de otra forma y devolvé los ${precio(recibido)} en efectivo.",
                )
            }
        }
        return pendiente
    }
}
