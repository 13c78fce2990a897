package app.rendato.point.data

/** Una línea de la comanda. */
data class LineaComanda(
    val nombre: String,
    val cantidad: Int,
    val subtotal: Double,
    val deposito: Boolean = false,
)
