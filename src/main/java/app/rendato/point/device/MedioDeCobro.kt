/*
 * Lists the four ways a counter sale can be paid.
 */
package app.rendato.point.device

/** Medio de cobro de una venta de mostrador. */
enum class MedioDeCobro {
    QR,
    TARJETA,
    OTRO_POSNET,
    EFECTIVO,
}
