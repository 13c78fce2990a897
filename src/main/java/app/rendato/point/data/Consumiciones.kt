/*
 * Tracks a sold ticket's menu balance, summing pending units across its items and allowing
 * redemption only without a refund and with an allowed status.
 */
package app.rendato.point.data

/**
 * Saldo en consumiciones de una entrada vendida con menú.
 */
data class Consumiciones(
    val clave: String,
    val estado: String,
    val devolucion: String?,
    val items: List<ItemDespacho>,
) {
    val faltan get() = items.sumOf { it.faltan }

    /** Canjeable solo si no tiene devolución y el estado es "approved" o "invitation". */
    val canjeable get() = devolucion == null && estado in setOf("approved", "invitation")
}
