package app.rendato.point.data

/**
 * Una comanda confirmada, para el historial y la devolución. Si no se indica [pagado], vale
 * [total] más [depositos].
 */
data class Comanda(
    val key: String,
    val total: Double,
    val lineas: List<LineaComanda>,
    val boliche: String?,
    val evento: String?,
    val cajero: String?,
    val metodo: String,
    val hora: String?,
    val caja: String? = null,
    val efectivo: Double = 0.0,
    val depositos: Double = 0.0,
    val pagado: Double = total + depositos,
    /** Los comprobantes de depósito emitidos con la comanda; vacía si no hay ninguno. */
    val comprobantes: List<ComprobanteDeDeposito> = emptyList(),
)
