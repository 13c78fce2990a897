/*
 * Models a payment attempt's outcome as a closed set, so a when over it must cover card or QR
 * approval, unconfirmed, cancelled and error.
 */
package app.rendato.point.device

/** Resultado de un cobro. */
sealed interface ResultadoCobro {
    data class Aprobado(
        val referenciaDelPago: String?,
    ) : ResultadoCobro

    data class AprobadoConQr(
        val orderId: String,
    ) : ResultadoCobro

    /** No se pudo confirmar cómo salió el cobro; [orderId] es el pedido, si lo hay. */
    data class SinConfirmar(
        val orderId: String?,
    ) : ResultadoCobro

    data object Cancelado : ResultadoCobro

    data class Error(
        val mensaje: String,
    ) : ResultadoCobro
}
