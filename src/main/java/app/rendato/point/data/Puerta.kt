/*
 * Holds an event's door data, its tandas and an optional variable with its maximum.
 */
package app.rendato.point.data

data class Puerta(
    val evento: String,
    val conPoint: Boolean,
    val tandas: List<TandaPuerta>,
    val variable: String? = null,
    val maximoVariable: Long? = null
)
