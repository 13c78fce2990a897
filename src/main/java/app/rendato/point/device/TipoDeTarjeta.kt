/*
 * Pairs each card type with its display name and the card-type string used with Mercado Pago.
 */
package app.rendato.point.device

/**
 * Tipo de tarjeta: el nombre que se muestra y el valor que se usa con Mercado Pago.
 */
enum class TipoDeTarjeta(val nombre: String, val deMercadoPago: String) {
    TARJETA("Tarjeta", "point"),
    DEBITO("Débito", "debit_card"),
    CREDITO("Crédito", "credit_card"),
    PREPAGA("Prepaga", "prepaid_card")
}
