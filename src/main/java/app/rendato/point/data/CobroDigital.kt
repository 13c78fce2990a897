package app.rendato.point.data

/**
 * Si el cobro digital está habilitado y, si no lo está, el motivo.
 */
data class CobroDigital(
    val habilitado: Boolean,
    val motivo: String? = null,
)
