package app.rendato.point.data

/**
 * Error 422 que trae las barras entre las que hay que elegir.
 */
class BarraRequerida(message: String, val barras: List<Barra>) :
    ApiError(message, codigo = 422)
