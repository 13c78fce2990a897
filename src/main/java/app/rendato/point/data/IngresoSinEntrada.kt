package app.rendato.point.data

/** Resultado de registrar un ingreso sin entrada. */
data class IngresoSinEntrada(
    val ok: Boolean,
    val estado: String,
    val mensaje: String,
    val hora: String? = null,
    val nombre: String? = null,
    val edad: Int? = null,
    val bloqueo: Bloqueo? = null,
)
