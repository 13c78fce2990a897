package app.rendato.point.data

/**
 * Resultado de validar un QR. [via] indica de dónde vino el resultado.
 *
 * [persona] son los datos del DNI leído, si los hay.
 */
data class Validacion(
    val ok: Boolean,
    val estado: String,
    val mensaje: String?,
    val entrada: EntradaPuerta?,
    val entradas: List<EntradaPuerta> = listOfNotNull(entrada),
    val bloqueo: Bloqueo? = null,
    val sector: List<String> = emptyList(),
    val via: String,
    val persona: PersonaDelDni? = null,
)
