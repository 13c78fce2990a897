package app.rendato.point.data

/** Una línea de un resumen: una etiqueta y, si los hay, cantidad y monto. */
data class LineaResumen(
    val etiqueta: String,
    val cantidad: Int?,
    val monto: Double?,
)
