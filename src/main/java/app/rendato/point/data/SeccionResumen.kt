/*
 * A titled summary section: its lines and an optional total.
 */
package app.rendato.point.data

data class SeccionResumen(
    val titulo: String,
    val lineas: List<LineaResumen>,
    // Total de la sección; puede faltar.
    val total: Double?,
)
