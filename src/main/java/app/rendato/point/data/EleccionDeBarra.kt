package app.rendato.point.data

/** Barras entre las que elegir, y si la elección es requerida. */
data class EleccionDeBarra(
    val requerida: Boolean,
    val barras: List<Barra>,
)
