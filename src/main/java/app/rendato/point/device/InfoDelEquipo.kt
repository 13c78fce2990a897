package app.rendato.point.device

/** Datos que identifican al equipo. */
data class InfoDelEquipo(
    val serial: String,
    val marca: String?,
    val modelo: String?,
    val moduloDePago: String?,
    val sdk: String?,
)
