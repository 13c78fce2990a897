/*
 * Holds one sellable product with its price, cash price, category, image, stock note, quota counts
 * and the envase flag.
 */
package app.rendato.point.data

/**
 * precioEfectivo can default to precio because a default value may read earlier constructor
 * parameters.
 */
data class Producto(
    val id: Long,
    val nombre: String,
    val precio: Double,
    /** Precio pagando con efectivo. Si no se indica, es igual a [precio]. */
    val precioEfectivo: Double = precio,
    val categoria: String?,
    val imagen: String? = null,
    val sinStock: String? = null,
    /** Cupo disponible; null cuando no hay cupo informado. */
    val cupoQuedan: Int? = null,
    val cupoTotal: Int? = null,
    val cupoMotivo: String? = null,
    val envase: Boolean = false
)
