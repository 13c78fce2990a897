package app.rendato.point.data

/** Resultado de escanear un envase. */
data class EnvaseEscaneado(
    val ok: Boolean,
    val estado: String,
    val mensaje: String,
    val monto: Double,
    val motivo: String?,
    val nombre: String?,
    val noche: String?,
    val cobrado: String?,
    val conReintegro: Boolean,
    val repetido: Boolean = false,
)
