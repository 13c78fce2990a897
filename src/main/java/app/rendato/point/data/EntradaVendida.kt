/*
 * Holds one sold ticket with its amount; QR and event default to null.
 */
package app.rendato.point.data

data class EntradaVendida(val dni: String?, val titular: String?, val tanda: String?, val monto: Double, val qr: String? = null, val evento: String? = null)
