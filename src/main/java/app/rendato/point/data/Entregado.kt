/*
 * Groups delivered LineaComanda lines with their bar; stock warnings default to empty.
 */
package app.rendato.point.data

data class Entregado(val lineas: List<LineaComanda>, val barra: String?, val avisosDeStock: List<String> = emptyList())
