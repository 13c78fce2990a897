package app.rendato.point.data

/**
 * Una cortesía entregada: productos, valor, quién la emitió y a qué hora. [comprobantes] son los
 * comprobantes de depósito asociados; vacío si no hay.
 */
data class Cortesia(
    val qr: String?,
    val productos: List<Pair<String, Int>>,
    val entrada: EntradaVendida?,
    val valor: Double,
    val emitio: String,
    val hora: String,
    val invitado: String?,
    val evento: String?,
    val comprobantes: List<ComprobanteDeDeposito> = emptyList(),
)
