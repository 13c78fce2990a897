/*
 * Runs the cashier screen that checks a deposit receipt for a returned container and pays the
 * deposit back, and builds the printed ticket for such a receipt. A code comes from the USB reader
 * callback or from `app.posnet.escanear()` and goes to `consultarEnvase`. The server's answer
 * drives one of three screens: the idle prompt, a verdict card, or a done card. Confirming on a
 * refundable verdict calls `devolverEnvase` with the stored code and `clave`. The `ocupado` flag
 * keeps a second query or refund from starting while one is running.
 */
package app.rendato.point.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.rendato.point.RendaToPointApp
import app.rendato.point.data.ApiError
import app.rendato.point.data.ComprobanteDeDeposito
import app.rendato.point.data.EnvaseEscaneado
import app.rendato.point.device.LectorUsb
import app.rendato.point.device.TicketImpreso

import java.util.UUID

import kotlinx.coroutines.launch

/** Arma el ticket impreso de un comprobante de depósito. */
fun ticketDeComprobante(d: ComprobanteDeDeposito): TicketImpreso {
    // Joins whichever of event name and event date are present. For example, "Fiesta" with no date
    // gives "Fiesta", and both missing gives "", which `takeIf` turns into null.
    val fecha = listOfNotNull(d.evento, d.fechaEvento).joinToString(" · ").takeIf(String::isNotBlank)
    // The single line pairs the item name with its price when `conReintegro` is set, and with "SIN
    // CARGO" otherwise, even if `monto` is above zero.
    val seccion = TicketImpreso.Seccion(
        titulo = if (d.reimpresion) "${d.titulo} · REIMPRESIÓN" else d.titulo,
        lineas = listOf(d.nombre to (if (d.conReintegro) precio(d.monto) else "SIN CARGO")),
    )
    // The footer holds at most one joined hour/cashier line, dropped when both are absent,
    // followed by every entry of `leyenda`.
    return TicketImpreso(
        encabezado = d.boliche ?: "RendaTo",
        subtitulo = fecha,
        lineas = emptyList(),
        total = null,
        qr = d.key,
        pie = listOfNotNull(
            d.hora,
            TicketImpreso.persona(d.cajero)?.let { "Cajero: $it" },
        ).joinToString(" · ").takeIf(String::isNotBlank)?.let { listOf(it) }.orEmpty() + d.leyenda,
        secciones = listOf(seccion),
    )
}

/**
 * Maps the server's `estado` to a card heading, and the amount changes some headings: "refundable"
 * with `monto` 0 reads "ENVASE SIN CARGO". Any unknown state falls through to `motivo`, and a
 * value that is neither "is_comanda" nor "other_business" gives "NO ES UN COMPROBANTE".
 */
private fun tituloDelEnvase(e: EnvaseEscaneado): String = when (e.estado) {
    "refundable" -> if (e.monto > 0) "DEVOLVER DEPÓSITO" else "ENVASE SIN CARGO"
    "already_returned" -> "YA DEVUELTO"
    "wrong_place" -> "SE DEVUELVE EN LA CAJA"
    "card_deposit" -> "PAGADO CON TARJETA"
    "no_active_event" -> "SIN EVENTO ACTIVO"
    "returned" -> if (e.monto > 0) "DEVOLVÉ ${precio(e.monto)}" else "ENVASE RECIBIDO"
    "not_delivered" -> "ENVASE SIN ENTREGAR"
    "lost" -> "DEPÓSITO PERDIDO"
    "voided" -> "COMPROBANTE ANULADO"
    else -> when (e.motivo) {
        "is_comanda" -> "ES LA COMANDA"
        "other_business" -> "DE OTRO LOCAL"
        else -> "NO ES UN COMPROBANTE"
    }
}

/**
 * Devolución de depósito de envases: el cliente entrega el envase y el
 * comprobante de depósito; el cajero lo escanea y, si corresponde, le devuelve
 * el depósito en efectivo, de su caja.
 *
 * Estados: (sin consulta) → consultando → (con consulta) → devolviendo → hecho.
 * Un escaneo nuevo del lector vuelve a consultar. El veredicto lo da el
 * servidor: acá solo se refleja.
 */
@Composable
fun DevolverEnvase(app: RendaToPointApp, onCerrar: () -> Unit) {
    val scope = rememberCoroutineScope()
    var ocupado by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var codigo by remember { mutableStateOf<String?>(null) }
    var clave by remember { mutableStateOf("") }
    // `consulta` and `hecho` decide which screen renders; `hecho` takes priority when both are
    // set.
    var consulta by remember { mutableStateOf<EnvaseEscaneado?>(null) }
    var hecho by remember { mutableStateOf<EnvaseEscaneado?>(null) }

    // Returns to the idle prompt by clearing the code, both results and the error. `clave` is kept
    // until the next successful query replaces it.
    fun otro() {
        codigo = null; consulta = null; hecho = null; error = null
    }

    fun escanear(leido: String? = null) {
        ocupado = true; error = null; hecho = null
        scope.launch {
            try {
                // An explicit read from the USB reader skips the scanner. If the scanner yields
                // null, the coroutine ends quietly and `finally` still clears `ocupado`.
                val key = leido ?: app.posnet.escanear() ?: return@launch
                consulta = app.api.consultarEnvase(key)
                // `codigo` and `clave` change only after the query succeeds. On an `ApiError` the
                // screen keeps the previous code and `consulta`.
                codigo = key
                // A new UUID is made for each successful query. Repeated `devolver` calls for the
                // same scan send that same value.
                clave = UUID.randomUUID().toString()
            } catch (ex: ApiError) {
                error = ex.message
            } finally {
                ocupado = false
            }
        }
    }

    fun devolver() {
        // Without a successfully queried code there is nothing to return, so the tap does nothing.
        val key = codigo ?: return
        ocupado = true; error = null
        scope.launch {
            try {
                val r = app.api.devolverEnvase(key, clave)
                // Si no se pudo devolver, el resultado se refleja en la misma
                // tarjeta en vez de mostrar un error.
                if (r.ok) {
                    // Clearing `consulta` lets the done card take over. A later reader scan is
                    // then accepted, because `consulta?.ok` is no longer true.
                    hecho = r; consulta = null
                } else {
                    consulta = r
                }
            } catch (ex: ApiError) {
                error = ex.message
            } finally {
                ocupado = false
            }
        }
    }

    // Reads are ignored while a request runs or while a refundable verdict awaits confirmation, so
    // a stray scan cannot replace a pending refund.
    EscucharLector { codigoLeido ->
        if (!ocupado && consulta?.ok != true) {
            otro()
            escanear(codigoLeido)
        }
    }

    hecho?.let { d ->
        Veredicto(
            ok = true,
            titulo = tituloDelEnvase(d),
            lineas = listOfNotNull(d.nombre),
            detalle = if (d.monto > 0) "En efectivo, de tu caja." else "Era sin cargo: no tiene reintegro.",
            acciones = {
                BotonGrande(if (LectorUsb.conectado) "SIGUIENTE" else "OTRO ENVASE", color = Paleta.noche) {
                    // With the USB reader connected, the screen resets and waits for the next
                    // read. Otherwise the scanner is started right away.
                    otro()
                    if (!LectorUsb.conectado) escanear()
                }
                BotonSecundario("Volver a la caja", onClick = onCerrar)
            },
        )
        return
    }

    // Shown after a query, or after a refund the server refused; in that case `r.ok` is false and
    // the failure branch renders.
    consulta?.let { r ->
        val reintegro = if (r.conReintegro) precio(r.monto) else "Sin cargo"
        Veredicto(
            ok = r.ok,
            titulo = tituloDelEnvase(r),
            lineas = listOfNotNull(r.nombre),
            detalle = r.mensaje.takeIf(String::isNotBlank),
            color = when {
                r.ok -> Paleta.exito
                // Four states that are not refundable show the warning color instead of danger,
                // for example "wrong_place". Any other non-ok state, including unknown ones, is
                // danger.
                r.estado in setOf("already_returned", "wrong_place", "card_deposit", "no_active_event") -> Paleta.aviso
                else -> Paleta.peligro
            },
            datos = listOfNotNull(
                r.noche?.let { "Noche" to it },
                r.cobrado?.let { "Cobrado" to it },
                if (r.ok) "Depósito" to reintegro else null,
            ),
            acciones = {
                error?.let { Aviso(it, Paleta.noche) }
                if (r.ok) {
                    BotonGrande(
                        when {
                            ocupado -> "Devolviendo…"
                            // The amount appears on the button only when above zero; a free
                            // container gets the plain label.
                            r.monto > 0 -> "RECIBÍ EL ENVASE · DEVOLVER ${precio(r.monto)}"
                            else -> "RECIBÍ EL ENVASE"
                        },
                        habilitado = !ocupado,
                        color = Paleta.noche,
                        onClick = ::devolver,
                    )
                    // Cancel drops the verdict without calling the server.
                    BotonSecundario("Cancelar", onClick = ::otro)
                } else {
                    BotonGrande(if (LectorUsb.conectado) "SIGUIENTE" else "ESCANEAR OTRO", color = Paleta.noche) {
                        otro()
                        if (!LectorUsb.conectado) escanear()
                    }
                    BotonSecundario("Volver a la caja", onClick = onCerrar)
                }
            },
        )
        return
    }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "El cliente te entrega el envase y el comprobante de depósito. Escanealo: " +
                "si corresponde, le devolvés el depósito en efectivo, de tu caja. " +
                "Sin comprobante no hay devolución.",
            color = Paleta.apagado,
            fontSize = 18.sp,
            textAlign = TextAlign.Center,
        )
        LectorConectado("Lector conectado: escaneá el comprobante con el lector")
        error?.let { Aviso(it) }
        // With no result shown, this button is the only way to start a scan besides the USB
        // reader. It always calls the scanner path, because no read code is passed.
        BotonGrande(
            if (ocupado) "Leyendo…" else if (LectorUsb.conectado) "USAR LA CÁMARA" else "ESCANEAR EL COMPROBANTE",
            habilitado = !ocupado,
            onClick = { escanear() },
        )
        BotonSecundario("Volver a la caja", onClick = onCerrar)
    }
}
