package app.rendato.point.data

/**
 * Un cobro que todavía falta confirmar; queda guardado en [CobrosSinConfirmar] hasta que se
 * verifica.
 */
data class CobroSinConfirmar(
    val uuid: String,
    val referencia: String,
    val orderId: String?,
    val referenciaDelPago: String?,
    val monto: Double,
    val efectivo: Double,
    val detalle: String,
    val hora: String,
    val tipo: String = "comanda"
)
