package app.rendato.point.data

/**
 * El veredicto de lo que se escanea en la barra: entregar el bulto o cobrarlo.
 */
data class Canje(
    val entregar: Boolean,
    val estado: String,
    val mensaje: String,
    val barra: String?,
    val lineas: List<LineaComanda>,
    val motivo: String? = null,
    val entrega: Entrega? = null,
    /** La comanda a cobrar, si la hay. */
    val cobro: Comanda? = null,
    /** El otro evento al que pertenece el bulto, si no es de este. */
    val deOtroEvento: String? = null,
    val cartKey: String? = null,
    /** Líneas entregadas en este canje. */
    val entregadoAhora: List<LineaComanda> = emptyList(),
    val despacho: Despacho? = null,
    /** Avisos de stock del canje. */
    val avisosDeStock: List<String> = emptyList(),
)
