package app.rendato.point.data

/**
 * Un comprobante de depósito, con los datos que se muestran al volver a verlo. [leyenda] son las
 * líneas de texto que acompañan al comprobante.
 */
data class ComprobanteDeDeposito(
    val uuid: String,
    val key: String,
    val nombre: String,
    val monto: Double,
    val conReintegro: Boolean,
    val titulo: String,
    val evento: String?,
    val fechaEvento: String?,
    val boliche: String?,
    val hora: String?,
    val cajero: String?,
    val caja: String?,
    val reimpresion: Boolean,
    val leyenda: List<String>,
)
