/*
 * Runs one charge through the card terminal or a dynamic QR. The caller's callback builds the
 * pending charge, the device collects it, and the device outcome becomes a ResultadoDelCobro that
 * is logged and returned. A card cancellation or card error first asks the server to cancel the
 * charge; if that call returns true, the code tries to confirm anyway. Confirmation polls the
 * server every two seconds, with separate limits for pending replies and network failures.
 */
package app.rendato.point.data

import app.rendato.point.device.MedioDeCobro
import app.rendato.point.device.PointDevice
import app.rendato.point.device.QrDinamico
import app.rendato.point.device.ResultadoCobro
import app.rendato.point.device.TipoDeTarjeta
import kotlinx.coroutines.delay

/**
 * Conduce un cobro con el posnet: arma el pendiente, se lo cede al aparato
 * (con tarjeta o con QR dinámico), y según el resultado lo confirma, lo
 * cancela o lo deja sin confirmar para reconciliar.
 *
 * [armarCobro] recibe el modo del cobro: "point" con tarjeta, "qr" si no.
 */
suspend fun cobrarConPosnet(
    api: Api,
    posnet: PointDevice,
    medio: MedioDeCobro,
    tarjeta: TipoDeTarjeta? = null,
    armarCobro: suspend (txRef: String) -> CobroPendiente,
): ResultadoDelCobro {
    // Only TARJETA counts as card, and this one flag picks both the mode passed to the callback
    // and the device path.
    val conTarjeta = medio == MedioDeCobro.TARJETA
    val referencia = if (conTarjeta) "point" else "qr"
    val cobro = armarCobro(referencia)

    // This pair goes on every log line of the charge, so its start and end entries share the same
    // reference.
    val ambito = "referencia" to cobro.referencia
    Registro.info("cobro_inicio", ambito, "medio" to medio.name, "monto" to cobro.monto)

    val cobrado = if (conTarjeta) {
        // When no card type is given, DEBITO is used.
        posnet.cobrarConTarjeta(cobro.monto, cobro.descripcion, cobro.referencia, tarjeta ?: TipoDeTarjeta.DEBITO)
    } else {
        QrDinamico.cobrar(api, cobro.referencia, posnet.equipo)
    }

    // For QR, a cancellation or error ends at once without calling the server. Only a card charge
    // reaches cancelarCobro.
    val resultado = when (cobrado) {
        ResultadoCobro.Cancelado ->
            // Con tarjeta se avisa al server; según su respuesta el cobro
            // queda cancelado o se intenta confirmar igual.
            if (!conTarjeta) ResultadoDelCobro.Cancelado
            else if (!api.cancelarCobro(cobro.uuid)) ResultadoDelCobro.Cancelado
            else confirmar(api = api, cobro = cobro, orderId = null, referenciaDelPago = null)
        is ResultadoCobro.Aprobado ->
            confirmar(api = api, cobro = cobro, orderId = null, referenciaDelPago = cobrado.referenciaDelPago)
        is ResultadoCobro.AprobadoConQr ->
            confirmar(api = api, cobro = cobro, orderId = cobrado.orderId, referenciaDelPago = null)
        is ResultadoCobro.Error ->
            if (!conTarjeta) ResultadoDelCobro.Fallo(cobrado.mensaje)
            else if (!api.cancelarCobro(cobro.uuid)) ResultadoDelCobro.Fallo(cobrado.mensaje)
            else confirmar(api = api, cobro = cobro, orderId = null, referenciaDelPago = null)

        is ResultadoCobro.SinConfirmar ->
            ResultadoDelCobro.SinConfirmar(cobro, cobrado.orderId, null)
    }

    // Listo and Cancelado are logged as info, the other outcomes as warnings. A Fallo also logs
    // whether it carries a charge to refund.
    when (resultado) {
        is ResultadoDelCobro.Listo -> Registro.info("cobro_emitido", ambito)
        is ResultadoDelCobro.SinConfirmar ->
            Registro.aviso("cobro_sin_confirmar", ambito, "order" to resultado.orderId)
        is ResultadoDelCobro.Fallo ->
            Registro.aviso("cobro_fallido", ambito, "motivo" to resultado.mensaje, "devolver" to (resultado.aDevolver != null))
        ResultadoDelCobro.Cancelado ->
            Registro.info("cobro_cancelado", ambito)
    }
    return resultado
}

private const val INTENTOS = 8
private const val ESPERA_MS = 2_000L
private const val INTENTOS_SIN_RED = 30

/**
 * Confirma el cobro con el server. Reintenta mientras siga pendiente o falle
 * la red; al agotar los intentos el cobro queda sin confirmar.
 */
private suspend fun confirmar(
    api: Api,
    cobro: CobroPendiente,
    orderId: String?,
    referenciaDelPago: String?,
): ResultadoDelCobro {
    var pendientes = 0
    var errores = 0
    // The two counters never reset, so mixed replies extend the loop. Eight pending replies end
    // it, as do thirty failures, so at most 37 attempts can run.
    while (pendientes < INTENTOS && errores < INTENTOS_SIN_RED) {
        val fin = try {
            if (orderId != null)
                api.confirmarCobroQr(referencia = cobro.referencia, orderId = orderId)
            else
                api.confirmarCobro(uuid = cobro.uuid, referenciaDelPago = referenciaDelPago)
        } catch (e: ApiError) {
            // Un 401 no se reintenta.
            if (e.codigo == 401) throw e
            // Any ApiError other than 401 becomes null, which counts as a network failure.
            null
        }
        // A failed confirmation carries the charge only when fin.devolvible is true; otherwise
        // aDevolver is null.
        when (fin) {
            is Confirmacion.Hecha -> return ResultadoDelCobro.Listo(fin)
            is Confirmacion.Fallida ->
                return ResultadoDelCobro.Fallo(fin.mensaje, cobro.takeIf { fin.devolvible })
            // Los pendientes y los errores de red tienen topes separados.
            is Confirmacion.Pendiente -> { pendientes++ }
            null -> { errores++ }
        }
        delay(ESPERA_MS)
    }
    // The charge, orderId and payment reference stay in the result so it can be confirmed later.
    return ResultadoDelCobro.SinConfirmar(cobro, orderId, referenciaDelPago)
}
