package app.rendato.point.data

/** Catálogo de productos de un evento. */
data class Menu(
    val productos: List<Producto>,
    val evento: String?,
)
