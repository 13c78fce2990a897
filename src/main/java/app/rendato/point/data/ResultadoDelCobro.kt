/*
 * Describes how a charge ended: confirmed, left unconfirmed with any known ids, failed with a
 * message, or cancelled.
 */
package app.rendato.point.data

/**
 * Sealed, so a when over it can cover all four cases without an else.
 */
sealed interface ResultadoDelCobro {
    /** Cobro cerrado con su confirmación. */
    data class Listo(val confirmacion: Confirmacion.Hecha) : ResultadoDelCobro

    /** El cobro no quedó confirmado; guarda el orderId y la referencia del pago si los hay. */
    data class SinConfirmar(
        val cobro: CobroPendiente,
        val orderId: String?,
        val referenciaDelPago: String?,
    ) : ResultadoDelCobro

    /** El cobro falló con [mensaje]; [aDevolver] es opcional. */
    data class Fallo(val mensaje: String, val aDevolver: CobroPendiente? = null) : ResultadoDelCobro

    /** El cobro se canceló. */
    data object Cancelado : ResultadoDelCobro
}
