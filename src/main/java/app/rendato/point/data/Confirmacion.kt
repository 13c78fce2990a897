/*
 * Models a confirmation's three outcomes as a sealed interface, so an exhaustive when must handle
 * success with JSON data, pending and failure.
 */
package app.rendato.point.data

import kotlinx.serialization.json.JsonObject

/**
 * El resultado de confirmar: hecha con sus datos, pendiente o fallida.
 */
sealed interface Confirmacion {
    /**
     * todas defaults to an empty list, never null.
     */
    data class Hecha(
        val tipo: String,
        val datos: JsonObject,
        val todas: List<JsonObject> = emptyList(),
    ) : Confirmacion

    data class Pendiente(val mensaje: String) : Confirmacion

    /**
     * @property devolvible si la operación fallida admite devolución.
     */
    data class Fallida(val mensaje: String, val devolvible: Boolean = false) : Confirmacion
}
