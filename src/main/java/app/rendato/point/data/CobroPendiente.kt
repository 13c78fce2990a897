/*
 * Data holder for one pending charge, with amount kept as text.
 */
package app.rendato.point.data

data class CobroPendiente(
    val uuid: String,
    val monto: String,
    val referencia: String,
    val descripcion: String
)
