package app.rendato.point.data

/** Una tanda o categoría de entrada a la venta (con su stock). */
data class TandaPuerta(
    val id: Long,
    val nombre: String,
    val precio: Double,
    val quedan: Int?,
    val membresia: String?,
    val requiereDni: Boolean = false,
)
