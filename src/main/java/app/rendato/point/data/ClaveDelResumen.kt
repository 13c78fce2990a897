package app.rendato.point.data

/** Error 403 al validar la clave del resumen. */
class ClaveDelResumen(message: String, val estado: String) : ApiError(message, 403)
