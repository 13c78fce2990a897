/*
 * Checks one stored charge against the Api and maps the answer to a Verificacion. QR charges first
 * check the QR status, which can end the check early. Otherwise the matching confirm call's result
 * decides the outcome.
 */
package app.rendato.point.data

/**
 * Si [c] tiene order_id, consulta el estado del QR; si no terminó ni sigue esperando, pide
 * confirmar el cobro y traduce la respuesta a una [Verificacion]. Un [ApiError] se informa
 * como [Verificacion.SinNovedad].
 */
suspend fun verificarCobro(api: Api, c: CobroSinConfirmar): Verificacion {
    return try {
        val orderId = c.orderId
        if (orderId != null) {
            // Only "terminado" and "esperando" return early; any other status goes on to
            // confirmarCobroQr.
            when (api.estadoQr(c.referencia, orderId)) {
                "terminado" -> return Verificacion.Terminado(
                    "El QR se canceló o venció sin que lo paguen."
                )
                "esperando" -> return Verificacion.SinNovedad(
                    "Todavía no figura pagado en Mercado Pago."
                )
                else -> Unit
            }
        }
        val confirmacion = if (orderId != null) {
            api.confirmarCobroQr(c.referencia, orderId)
        } else {
            api.confirmarCobro(c.uuid, c.referenciaDelPago)
        }
        when (confirmacion) {
            is Confirmacion.Hecha -> Verificacion.Emitido(confirmacion)
            is Confirmacion.Pendiente -> Verificacion.SinNovedad(confirmacion.mensaje)
            is Confirmacion.Fallida -> Verificacion.Terminado(confirmacion.mensaje)
        }
    } catch (e: ApiError) {
        // Only ApiError is caught here; other exceptions propagate.
        Verificacion.SinNovedad(e.message ?: "Sin conexión.")
    }
}
