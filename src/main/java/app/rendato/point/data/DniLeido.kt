package app.rendato.point.data

/**
 * Datos leídos de un DNI. [formato] indica de dónde se leyeron; [sexo] y [nacimiento] vienen en null
 * cuando no los hay.
 */
data class DniLeido(
    val dni: String,
    val nombre: String,
    val apellido: String,
    val sexo: String? = null,
    val nacimiento: String? = null,
    val formato: String,
)
