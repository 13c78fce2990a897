/*
 * Models the dispatch on screen; its pending total sums each item's outstanding units, so 2 and 3
 * give 5.
 */
package app.rendato.point.data

/**
 * Despacho que se está mostrando, con sus ítems y lo que falta entregar.
 */
data class Despacho(
    val online: Boolean,
    val clave: String,
    val titular: String?,
    val deOtroEvento: String?,
    val items: List<ItemDespacho>,
) {
    val faltan get() = items.sumOf { it.faltan }
}
