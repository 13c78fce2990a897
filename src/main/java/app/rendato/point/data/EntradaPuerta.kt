package app.rendato.point.data

/**
 * Una entrada revisada en la puerta por QR.
 */
data class EntradaPuerta(
    // Lo que viaja en el QR; puede faltar.
    val qr: String?,
    val titular: String?,
    val dni: String?,
    val edad: Int?,
    val tanda: String?,
    val evento: String?,
    val membresia: String?,
    /** Cantidad de acompañantes que entran con esta entrada. */
    val acompanantes: Int,
    /** Cuándo se usó; null si no se usó. */
    val usadaA: String?,
    /** Quién la usó. */
    val usadaPor: String?,
    /** Devolución de la entrada; null si no se devolvió. */
    val devolucion: String?,
    /** Vendida en este sector. */
    val enSector: Boolean,
    /** Ya vencida. */
    val vencida: Boolean,
    /** Aviso de hora, si aplica. */
    val avisoHora: String?,
    /** Por qué la entrada es de otro sector. */
    val porQueOtroSector: String? = null,
) {
    /** Ya se usó. */
    val usada: Boolean get() = usadaA != null

    /**
     * ¿Sirve y se puede registrar ya? No usada, no devuelta y del sector; no se mira si está vencida.
     */
    val sirve: Boolean get() = !usada && devolucion == null && enSector
}
