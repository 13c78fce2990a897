/*
 * Describes the shop's payment device: it must print a bitmap and scan a code, and it may charge
 * cards. Only printing, scanning and the two names have no default. Card charging returns an
 * Error, the card-type list holds only TARJETA, info is null and leeTarjetas is false. A device
 * without a card reader therefore implements just those members.
 */
package app.rendato.point.device

import android.graphics.Bitmap

/** El equipo de cobro del local: imprime, escanea y, si puede, cobra con tarjeta. */
interface PointDevice {
    val equipo: String

    val nombre: String

    /** true si el equipo puede cobrar con tarjeta. */
    val leeTarjetas: Boolean get() = false

    /** Por qué este equipo no imprime, o null si imprime. */
    val motivoSinImprimir: String? get() = null

    suspend fun imprimir(imagen: Bitmap): Boolean

    suspend fun escanear(): String?

    /**
     * Cobra con tarjeta. Por defecto devuelve [ResultadoCobro.Error], para equipos que no
     * leen tarjetas.
     */
    suspend fun cobrarConTarjeta(
        monto: String,
        descripcion: String,
        referencia: String,
        tipo: TipoDeTarjeta,
    ): ResultadoCobro =
        ResultadoCobro.Error("Este equipo no lee tarjetas: cobrala en el posnet del local.")

    /** Los tipos de tarjeta que el equipo acepta. */
    suspend fun tiposDeTarjeta(): List<TipoDeTarjeta> = listOf(TipoDeTarjeta.TARJETA)

    /** Información del equipo, o null si no hay cómo consultarla. */
    suspend fun informacion(): InfoDelEquipo? = null
}
