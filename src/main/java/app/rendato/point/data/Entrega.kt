/*
 * Describes one delivery; every field, including the minutes count, may be null.
 */
package app.rendato.point.data

data class Entrega(val hora: String?, val fecha: String?, val haceMinutos: Int?, val barra: String?, val quien: String?)
