/*
 * Closed set of payment-check outcomes, so a `when` over Verificacion needs no else branch.
 */
package app.rendato.point.data

/**
 * Resultado de una verificación de cobro:
 * [Emitido] trae la confirmación hecha; [SinNovedad] y [Terminado] traen un mensaje.
 */
sealed interface Verificacion {
    /**
     * Only this case carries a completed confirmation.
     */
    data class Emitido(
        val confirmacion: Confirmacion.Hecha,
    ) : Verificacion

    data class SinNovedad(
        val mensaje: String,
    ) : Verificacion

    data class Terminado(
        val mensaje: String,
    ) : Verificacion
}
