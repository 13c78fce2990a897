/*
 * Pairs a Barra id with its name; BarraRequerida carries a list of them.
 */
package app.rendato.point.data

data class Barra(val id: Long, val nombre: String)
