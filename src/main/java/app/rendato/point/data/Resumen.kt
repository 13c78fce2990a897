package app.rendato.point.data

/** Resumen de caja del evento: lo vendido por sección, lo cobrado por canal, lo sin cargo y lo
 *  que falta devolver. */
data class Resumen(
    val evento: String,
    val fecha: String?,
    val eventoActivo: Boolean,
    val usuario: String,
    val generado: String,
    // Lo vendido, por sección.
    val secciones: List<SeccionResumen>,
    // Montos por canal de cobro.
    val efectivo: Double,
    val qr: Double,
    val posnet: Double,
    val otro: Double,
    val sinCargo: Int,
    val cortesia: Double,
    // Cantidad y monto que falta devolver.
    val aDevolver: Int,
    val aDevolverMonto: Double,
)
