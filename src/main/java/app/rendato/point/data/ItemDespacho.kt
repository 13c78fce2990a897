package app.rendato.point.data

/** Un item a despachar, con lo ya entregado. */
data class ItemDespacho(
    val nombre: String,
    val cantidad: Int,
    val entregadas: Int,
    val siguiente: Long?,
) {
    /** Unidades pendientes de entregar, nunca negativo. */
    val faltan: Int
        get() = (cantidad - entregadas).coerceAtLeast(0)
}
