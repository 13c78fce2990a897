package app.rendato.point.data

/** Bloqueo vigente de este dispositivo, tal como lo informa la API. */
data class Bloqueo(val hasta: String?, val motivo: String?, val mensaje: String)
