package app.rendato.point.data

/** Error de la API listo para mostrar al usuario. */
open class ApiError(message: String, val codigo: Int = 0) : Exception(message)
