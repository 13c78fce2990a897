package app.rendato.point.data

/** Persona resuelta a partir de un DNI. */
data class PersonaDelDni(
    val dni: String,
    val nombre: String?,
    val edad: Int?,
    val leido: DniLeido?,
    val entroA: String?,
    val entroSinEntrada: Boolean = false,
)
