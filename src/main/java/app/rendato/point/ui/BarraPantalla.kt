/*
 * Shows one of four screens, in this order: a mandatory bar picker, a dispatch screen for pending
 * orders, a verdict for a scanned code, or the idle scan prompt. All screen state lives in
 * remembered MutableState holders created at the top. Those holders are passed by reference into
 * the top-level helpers escanear and despachar, which launch coroutines, call the API and write
 * results back, and that triggers recomposition. A scan goes through escanear: pending orders open
 * the dispatch screen, cart QRs go through abrirConsumiciones, and everything else becomes a Canje
 * verdict. Dispatch actions go through despachar, which either refreshes the dispatch or ends in a
 * verdict. Both helpers set busy before launching and clear it in finally, and a BarraRequerida
 * from either reopens the picker via pedirBarra.
 */
package app.rendato.point.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.rendato.point.RendaToPointApp
import app.rendato.point.data.ApiError
import app.rendato.point.data.Barra
import app.rendato.point.data.BarraRequerida
import app.rendato.point.data.Canje
import app.rendato.point.data.Despacho
import app.rendato.point.data.EleccionDeBarra
import app.rendato.point.data.ItemDespacho
import app.rendato.point.data.LineaComanda
import app.rendato.point.device.LectorUsb

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Pantalla de la barra: elegir barra, despacho, veredicto y escaneo. */
@Composable
fun BarraPantalla(app: RendaToPointApp) {
    // The coroutines that escanear and despachar launch here are cancelled when this screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Each state is kept as a holder, which the helpers write from coroutines, and as a delegated
    // var for reading here; both refer to the same object.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val canjeState = remember { mutableStateOf<Canje?>(null) }
    var canje by canjeState
    val despachoState = remember { mutableStateOf<Despacho?>(null) }
    var despacho by despachoState
    val entregadoState = remember { mutableStateOf<String?>(null) }
    var entregado by entregadoState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val eleccionState = remember { mutableStateOf<EleccionDeBarra?>(null) }
    var eleccion by eleccionState
    // Starts from the bar remembered in the session, so an earlier choice skips the picker while
    // that bar is still among the offered ones.
    val barraVivaState = remember { mutableStateOf(app.sesion.barraElegida) }
    var barraViva by barraVivaState
    val avisoState = remember { mutableStateOf<String?>(null) }
    var aviso by avisoState
    // Low-stock messages; notarStock keeps at most three, newest first.
    val stockBajoState = remember { mutableStateOf<List<String>>(emptyList()) }
    var stockBajo by stockBajoState

    // Al entrar, consultar si hace falta elegir barra.
    LaunchedEffect(Unit) {
        // Runs once per entry. An ApiError leaves eleccion null, which makes barraFaltante false,
        // so scanning proceeds with no bar gate.
        eleccion = try { app.api.eleccionDeBarra() } catch (_: ApiError) { null }
    }

    // Panel multi-barra sin barra elegida → elegir antes de despachar.
    val barraFaltante = eleccion?.let { it.requerida && barraViva?.id?.let { id ->
        it.barras.any { b -> b.id == id }
    } != true } ?: false

    // Códigos leídos por el lector USB; se ignoran mientras se lee o falta elegir barra.
    EscucharLector { codigo ->
        if (!busy && !barraFaltante) {
            // Clears any open dispatch or verdict so the reader scan replaces what is on screen;
            // passing codigo makes escanear skip the camera.
            despacho = null
            canje = null
            escanear(scope, busyState, errorState, entregadoState,
                app, despachoState, canjeState, eleccionState,
                avisoState, stockBajoState, barraVivaState, codigo)
        }
    }

    // barraFaltante is true only when the server requires a bar and the live bar is null or its id
    // is not offered. For example, a remembered bar with id 7 against offered ids 3 and 5 forces
    // the picker.
    if (barraFaltante) {
        // eleccion is non-null here because barraFaltante is false whenever it is null. Choosing
        // stores the bar in the session and the live state, and clears the message pedirBarra put
        // in error.
        ElegirBarra(
            barras = eleccion!!.barras,
            mensaje = error,
            onElegir = { b ->
                app.sesion.barraElegida = b
                barraViva = b
                error = null
            },
        )
        // Nothing else renders until a bar is picked.
        return
    }

    // Local copy so the lambdas below capture this exact dispatch, not whatever the state holds
    // later.
    val d = despacho
    if (d != null) {
        // onItem sends one unit of that item and onDespachar passes null to send everything.
        // onVolver drops the dispatch and its messages, which returns to the scan prompt.
        DespachoPantalla(
            despacho = d,
            busy = busy,
            error = error,
            entregado = entregado,
            onItem = { item ->
                despachar(scope, busyState, errorState, app, eleccionState,
                    avisoState, stockBajoState, despachoState,
                    entregadoState, canjeState, barraVivaState,
                    d, item)
            },
            onDespachar = {
                despachar(scope, busyState, errorState, app, eleccionState,
                    avisoState, stockBajoState, despachoState,
                    entregadoState, canjeState, barraVivaState,
                    d, null)
            },
            onVolver = { despacho = null; entregado = null; error = null },
        )
        return
    }

    val v = canje
    if (v != null) {
        // Besides choosing the title, ya hides the line list and switches the meta to the data of
        // the earlier redemption.
        val ya = v.estado == "already_redeemed"
        val otroEvento = v.estado == "no_active_event"
        // pagado only matters together with entregar: it supplies "Compradas online." when there
        // is no other message.
        val pagado = v.estado.startsWith("online_") || v.estado in setOf("refunded", "not_paid")
        // Order matters: entregar is checked after online_redeemed and before every rejection, and
        // motivo is read only when no estado matched. For example, an unlisted estado with motivo
        // "cancelled" gives "COMANDA ANULADA".
        val titulo = when {
            v.estado == "online_redeemed" -> "CONSUMICIONES VÁLIDAS"
            v.entregar -> "COMANDA VÁLIDA"
            otroEvento -> "SIN EVENTO ACTIVO"
            ya -> "YA CANJEADA"
            v.estado == "online_consumed" -> "YA CANJEADAS"
            v.estado == "refunded" -> "COMPRA DEVUELTA"
            v.estado == "not_paid" -> "PAGO PENDIENTE"
            v.estado == "is_cart" -> "QR DE CONSUMICIONES"
            v.estado == "is_ticket" -> "QR DE ENTRADA"
            v.estado == "is_deposit" -> "COMPROBANTE DE DEPÓSITO"
            v.motivo == "unreadable" -> "CÓDIGO NO RECONOCIDO"
            v.motivo == "other_business" -> "TICKET DE OTRO LOCAL"
            v.motivo == "cancelled" -> "COMANDA ANULADA"
            else -> "TICKET NO VÁLIDO"
        }
        // Green for a delivery, amber for cases staff can resolve (no event, unpaid, deposit), red
        // for the rest.
        val color = when {
            v.entregar -> Paleta.exito
            otroEvento || v.estado == "not_paid" || v.estado == "is_deposit" -> Paleta.aviso
            else -> Paleta.peligro
        }
        // Delivered orders show only the other-event note. Already-redeemed ones show the server
        // message only without an entrega record, since that record appears as meta instead.
        val mensaje = when {
            // Explicar que es una comanda legítima de OTRO evento (opcional).
            v.entregar -> v.deOtroEvento?.let { "Comanda cobrada en otro evento: $it." }
            ya -> if (v.entrega == null) v.mensaje else null
            else -> v.mensaje
        }
        // Prefers what this request handed over, so a final partial dispatch lists only the newly
        // delivered items rather than the whole order.
        val detalle = if (v.entregadoAhora.isEmpty()) v.lineas else v.entregadoAhora
        val lineas = if (ya) emptyList()
                     else detalle.map { "${it.cantidad}× ${it.nombre}" }
        // A blank message falls back to "Compradas online." only for paid codes that deliver;
        // otherwise there is no message.
        Veredicto(
            ok = v.entregar,
            titulo = titulo,
            lineas = lineas,
            detalle = mensaje.takeUnless { it.isNullOrBlank() }
                ?: if (pagado && v.entregar) "Compradas online." else null,
            color = color,
            datos = if (ya) datosDeLaEntrega(v) else emptyList(),
            acciones = {
                v.avisosDeStock.forEach { Aviso(it, Paleta.aviso) }
                BotonGrande(if (LectorUsb.conectado) "SIGUIENTE" else "ESCANEAR OTRA", color = Paleta.noche) {
                    // Clearing canje first returns to the idle layout while the next scan runs.
                    canje = null
                    // Con el lector conectado el botón no arranca la cámara:
                    // se vuelve a leer con el lector.
                    if (!LectorUsb.conectado) {
                        // Without codigo, escanear reads through app.posnet, the camera path.
                        escanear(scope, busyState, errorState, entregadoState,
                            app, despachoState, canjeState, eleccionState,
                            avisoState, stockBajoState, barraVivaState)
                    }
                }
                BotonSecundario("Volver") { canje = null }
            },
        )
        return
    }

    // Idle screen, reached only when there is no picker, dispatch or verdict to show.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Escaneá el ticket de la caja o el QR de consumiciones compradas online.",
            color = Paleta.apagado, fontSize = 18.sp, textAlign = TextAlign.Center,
        )
        // Barra en uso (panel multi-barra).
        if (eleccion?.requerida == true && barraViva != null) {
            // Cambiar clears the bar in both session and state, which makes barraFaltante true and
            // brings the picker back on recomposition.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Despachando desde ${barraViva!!.nombre}",
                    Modifier.weight(1f, fill = false),
                    color = Paleta.texto, fontWeight = FontWeight.SemiBold,
                )
                TextButton(onClick = {
                    app.sesion.barraElegida = null
                    barraViva = null
                }) { Text("Cambiar", color = Paleta.aviso, fontWeight = FontWeight.SemiBold) }
            }
        }
        // Bar-change notice set by notar; it stays until a later one replaces it.
        aviso?.let { Aviso(it, Paleta.aviso) }
        // Avisos de stock bajo acumulados.
        if (stockBajo.isNotEmpty()) {
            // Stock messages stay until the button below empties the list.
            stockBajo.forEach { Aviso(it, Paleta.aviso) }
            TextButton(onClick = { stockBajo = emptyList() }) {
                Text("Ok, entendido", color = Paleta.aviso, fontWeight = FontWeight.SemiBold)
            }
        }

        LectorConectado(
            "Lector conectado: escaneá con el lector")

        // Message of the last ApiError; escanear and despachar clear it when they start.
        error?.let { Aviso(it) }

        // Disabled while busy so a button scan never overlaps a running one; the reader path
        // checks busy itself.
        BotonGrande(
            if (busy) "Leyendo…"
            // Con el lector conectado, el botón ofrece usar la cámara.
            else if (LectorUsb.conectado) "USAR LA CÁMARA"
            else "ESCANEAR",
            habilitado = !busy,
        ) {
            escanear(scope, busyState, errorState, entregadoState,
                app, despachoState, canjeState, eleccionState,
                avisoState, stockBajoState, barraVivaState)
        }
    }
}

/** Si se despachó desde otro puesto que el del staff, avisar y actualizarlo.
 *  No aplica cuando la barra se elige en el equipo. */
private fun notar(app: RendaToPointApp, eleccion: MutableState<EleccionDeBarra?>,
                  aviso: MutableState<String?>, barra: String?) {
    // The notice fires only when the server reports a bar, no bar choice is required, and the
    // session has a puesto that differs. For example, puesto "Barra 1" with barra "Barra 2" shows
    // the notice and moves the session to "Barra 2".
    val actual = app.sesion.actual.value?.puesto
    if (barra != null && eleccion.value?.requerida != true && actual != null && barra != actual) {
        aviso.value = "Te pasaron a $barra: desde ahora lo que despachás descuenta de ahí."
        app.sesion.actualizarPuesto(barra)
    }
}

/** Acumula avisos de stock bajo, sin duplicados, máx. 3. */
private fun notarStock(stock: MutableState<List<String>>, avisos: List<String>) {
    // New warnings go first, duplicates drop, and three remain. For example, [C] over [A, B, C]
    // gives [C, A, B], and [D, E] over [A, B, C] gives [D, E, A].
    if (avisos.isNotEmpty()) stock.value = (avisos + stock.value).distinct().take(3)
}

/**
 * Loads an online cart by key and shows either a verdict or a dispatch. A refund outranks unpaid,
 * unpaid outranks fully consumed, and only a paid cart with units left opens the dispatch.
 */
private suspend fun abrirConsumiciones(
    app: RendaToPointApp, canje: MutableState<Canje?>, despacho: MutableState<Despacho?>, clave: String,
) {
    val w = app.api.consumiciones(clave)
    // Both holders are cleared before the result is set, so a stale verdict or dispatch never
    // shows beside it.
    canje.value = null
    despacho.value = null
    // In the dispatch branch, return skips this assignment, leaving canje null so the dispatch
    // screen is what renders.
    canje.value = when {
        // Un QR devuelto se informa antes que uno impago.
        w.devolucion != null -> Canje(false, "refunded", w.devolucion, null, emptyList())
        !w.canjeable -> Canje(false, "not_paid", "Estas consumiciones todavía no están pagas.", null, emptyList())
        // Lines built with price 0.0 serve only the verdict's listing.
        w.faltan == 0 -> Canje(false, "online_consumed", "Ya se entregó todo lo de este QR.", null,
            w.items.map { LineaComanda(it.nombre, it.cantidad, 0.0, false) })
        else -> { despacho.value = Despacho(true, w.clave, null, null, w.items); return }
    }
}

/**
 * Reopens the picker after the server demands a bar. Clearing barra and marking the choice as
 * required makes barraFaltante true, with the server message shown. An empty list from the server
 * falls back to the bars already known.
 */
private fun pedirBarra(barra: MutableState<Barra?>, eleccion: MutableState<EleccionDeBarra?>, error: MutableState<String?>, requerida: BarraRequerida) {
    barra.value = null
    val barras = requerida.barras.takeIf { it.isNotEmpty() } ?: eleccion.value?.barras ?: emptyList()
    eleccion.value = EleccionDeBarra(true, barras)
    error.value = requerida.message
}

/** Consulta un código: si está pendiente abre el despacho, si es un QR de
 *  consumiciones las abre y si no muestra el veredicto. Con [codigo] (lector
 *  USB) no se abre la cámara. */
private fun escanear(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    entregado: MutableState<String?>, app: RendaToPointApp,
    despacho: MutableState<Despacho?>, canje: MutableState<Canje?>,
    eleccion: MutableState<EleccionDeBarra?>, aviso: MutableState<String?>,
    stockBajo: MutableState<List<String>>, barra: MutableState<Barra?>,
    codigo: String? = null,
) {
    // Set before launching so the button disables at once; finally clears it on every path, early
    // return included.
    busy.value = true
    error.value = null
    entregado.value = null
    scope.launch {
        // BarraRequerida goes to pedirBarra and any other ApiError becomes the error text; other
        // exceptions are not caught here.
        try {
            // A reader code wins over the camera; a null from the camera ends the scan with no
            // change besides clearing busy.
            val raw = codigo ?: app.posnet.escanear() ?: return@launch
            val res = app.api.consultarComanda(raw)
            when {
                // A pending code opens the dispatch only when dispatch data came with it;
                // otherwise it falls to the verdict.
                res.estado == "pending" && res.despacho != null -> { despacho.value = res.despacho }
                res.estado == "is_cart" && res.cartKey != null ->
                    abrirConsumiciones(app, canje, despacho, res.cartKey)
                else -> {
                    // Solo un canje que entrega actualiza el puesto.
                    if (res.entregar) notar(app, eleccion, aviso, res.barra)
                    // Stock warnings are collected for every verdict, delivering or not.
                    notarStock(stockBajo, res.avisosDeStock)
                    canje.value = res
                }
            }
        } catch (e: BarraRequerida) {
            // Falta elegir barra: mostrar el elector.
            pedirBarra(barra, eleccion, error, e)
        } catch (e: ApiError) { error.value = e.message }
        finally { busy.value = false }
    }
}

/**
 * item null means dispatch everything. Direct orders go through canjearComanda, while online carts
 * send either one unit or all units at once.
 */
private fun despachar(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>,
    app: RendaToPointApp, eleccion: MutableState<EleccionDeBarra?>,
    aviso: MutableState<String?>, stockBajo: MutableState<List<String>>,
    despacho: MutableState<Despacho?>, entregado: MutableState<String?>, canje: MutableState<Canje?>,
    barra: MutableState<Barra?>,
    d: Despacho, item: ItemDespacho?,
) {
    busy.value = true
    error.value = null
    scope.launch {
        try {
            // For direct orders, item?.siguiente selects one unit and null sends the whole order.
            if (!d.online) {
                // Comanda directa: item null = despachar todo de una.
                val r = app.api.canjearComanda(d.clave, item?.siguiente)
                notar(app, eleccion, aviso, r.barra)
                notarStock(stockBajo, r.avisosDeStock)
                // A partial result keeps the dispatch screen, with the server's updated items and
                // a line of what was just handed over; any other result closes it and shows the
                // verdict.
                if (r.estado == "partial" && r.despacho != null) {
                    despacho.value = r.despacho
                    entregado.value = r.entregadoAhora.joinToString(", ") { "${it.cantidad}× ${it.nombre}" }
                } else {
                    despacho.value = null
                    canje.value = r
                }
                // Keeps the online branches below from running for a direct order.
                return@launch
            }
            // An item without siguiente falls through to dispatch-all; DespachoPantalla disables
            // that item's button in that case.
            if (item != null && item.siguiente != null) {
                val r = app.api.despacharUnaConsumicion(d.clave, item.siguiente)
                notar(app, eleccion, aviso, r.barra)
                notarStock(stockBajo, r.avisosDeStock)
                entregado.value = "1× ${item.nombre}"
                // Reloads the cart to learn what remains. When nothing is left, a redeemed verdict
                // lists just this last unit; otherwise the screen keeps d with the refreshed
                // items.
                val w = app.api.consumiciones(d.clave)
                if (w.faltan == 0) {
                    despacho.value = null
                    canje.value = Canje(true, "online_redeemed", "", null,
                        listOf(LineaComanda(item.nombre, 1, 0.0, false)))
                } else {
                    // copy keeps the key, online flag and other fields of d, replacing only the
                    // items.
                    despacho.value = d.copy(items = w.items)
                }
            } else {
                // Sends all remaining units; the verdict lists the lines the server returned and
                // keeps its stock warnings.
                val r = app.api.despacharConsumiciones(d.clave)
                notar(app, eleccion, aviso, r.barra)
                notarStock(stockBajo, r.avisosDeStock)
                despacho.value = null
                canje.value = Canje(true, "online_redeemed", "", r.barra, r.lineas, avisosDeStock = r.avisosDeStock)
            }
        } catch (e: BarraRequerida) {
            // The dispatch is dropped so the picker can render; after picking, the code must be
            // scanned again.
            despacho.value = null
            pedirBarra(barra, eleccion, error, e)
        } catch (e: ApiError) {
            error.value = e.message
        } finally { busy.value = false }
    }
}

/** Elector obligatorio de barra (panel multi-barra sin barra elegida). */
@Composable
private fun ElegirBarra(
    barras: List<Barra>, mensaje: String?, onElegir: (Barra) -> Unit,
) {
    // Scrolls so long bar lists stay reachable; each button hands its bar to onElegir.
    Column(
        Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("¿DE QUÉ BARRA SALE?", color = Paleta.texto,
            fontSize = 26.sp, fontWeight = FontWeight.Black)
        Text("No tenés una barra asignada. Elegí desde cuál despachás: " +
                "el stock de lo que entregues se descuenta de esa barra. " +
                "Queda recordada en este equipo.",
            color = Paleta.apagado, fontSize = 15.sp)
        mensaje?.let { Aviso(it, Paleta.aviso) }
        // With no bars the screen offers no way forward besides this message.
        if (barras.isEmpty()) {
            Aviso("Este boliche no tiene barras cargadas. " +
                    "Creálas en el panel: Configuración → Barras.",
                Paleta.aviso)
        }
        barras.forEach { b ->
            BotonGrande(b.nombre, color = Paleta.superficie2) { onElegir(b) }
        }
    }
}

/** Despacho parcial: una línea por ítem con su botón para despachar uno. */
@Composable
private fun DespachoPantalla(
    despacho: Despacho, busy: Boolean, error: String?, entregado: String?,
    onItem: (ItemDespacho) -> Unit, onDespachar: () -> Unit, onVolver: () -> Unit,
) {
    // With one unit left, the per-item buttons are hidden and the main button reads DESPACHAR,
    // since one unit and all units are the same.
    val falta1 = despacho.faltan == 1
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            if (despacho.online) "CONSUMICIONES VÁLIDAS" else "COMANDA VÁLIDA",
            color = Paleta.exito, fontSize = 24.sp, fontWeight = FontWeight.Black,
        )
        val nota = listOf(
            if (falta1) "Falta 1. Entregalo y confirmá." else "Faltan ${despacho.faltan}. Despachá de a uno o todo junto.",
            if (despacho.online) "Compradas online." else null,
            despacho.deOtroEvento?.let { "Cobrada en otro evento: $it." },
        ).filterNotNull().joinToString(" ")
        Text(nota, color = Paleta.apagado, fontSize = 15.sp)
        entregado?.let { Aviso("Entregado: $it", Paleta.exito) }
        error?.let { Aviso(it) }

        // weight(1f) gives the list the leftover height, so the buttons below stay visible while
        // items scroll.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            despacho.items.forEach { item ->
                val hecho = item.faltan == 0
                Row(
                    Modifier.fillMaxWidth()
                        .background(Paleta.superficie, RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${item.cantidad}× ${item.nombre}",
                            color = if (hecho) Paleta.apagado else Paleta.texto,
                            fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                            textDecoration = if (hecho) TextDecoration.LineThrough else null,
                        )
                        // For example, entregadas 1 and faltan 2 gives "Entregadas 1 · faltan 2".
                        val estado = when {
                            hecho -> "Entregado"
                            item.entregadas > 0 -> "Entregadas ${item.entregadas} · faltan ${item.faltan}"
                            else -> "Faltan ${item.faltan}"
                        }
                        Text(estado, color = if (hecho) Paleta.exito else Paleta.apagado,
                            fontSize = 13.sp)
                    }
                    // Shown only for pending items when more than one unit is left; disabled while
                    // busy or when there is no next unit to send.
                    if (!hecho && !falta1) {
                        TextButton(onClick = { onItem(item) },
                            enabled = !busy && item.siguiente != null) {
                            Text("1", color = Paleta.aviso,
                                fontSize = 20.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
        }

        // Disabled once faltan reaches 0.
        BotonGrande(
            if (busy) "Despachando…" else if (falta1) "DESPACHAR" else "DESPACHAR TODO (${despacho.faltan})",
            habilitado = !busy && despacho.faltan > 0,
            onClick = onDespachar,
        )
        // The label changes once anything was handed over; the action is the same either way.
        BotonSecundario(if (despacho.items.any { it.entregadas > 0 }) "Listo, volver" else "No entregar, volver") { onVolver() }
    }
}

/** Datos del canje anterior para el veredicto de una comanda ya canjeada. */
private fun datosDeLaEntrega(c: Canje): List<Pair<String, String>> {
    // Builds label and value pairs for the already-redeemed verdict; listOfNotNull drops entries
    // whose data is missing.
    val e = c.entrega
    // Today as dd/MM; the server's fecha is shown only when it differs from this.
    val hoy = SimpleDateFormat("dd/MM", Locale.US)
        .format(Date())
    val canjeada = e?.hora?.let { hora ->
        val cuando = if (e.fecha != null && e.fecha != hoy) "${e.fecha} $hora" else hora
        // For example, hora "23:40" today with haceMinutos 75 gives "23:40 · hace 1 h 15 min".
        cuando to listOfNotNull(cuando, e.haceMinutos?.let { hace(it) }).joinToString(" · ")
    }
    // Prefers the bar of the earlier redemption, else the canje's own.
    val barra = e?.barra ?: c.barra
    return listOfNotNull(
        // Fecha y hora del canje.
        canjeada?.let { "Canjeada" to it.second },
        barra?.let { "Barra" to it },
        e?.quien?.let { "Atendió" to it },
        // El ticket de consumición: cuándo se cobró, en qué caja y quién.
        c.cobro?.let { cb ->
            val hora = cb.hora?.takeIf { it.length >= 16 }?.substring(11, 16)
            // The time is the five characters from index 11; shorter strings give none. The
            // Cobrada entry is dropped only when time, caja and cajero are all missing.
            listOfNotNull(hora, cb.caja, cb.cajero)
                .takeIf { it.isNotEmpty() }
                ?.let { "Cobrada" to it.joinToString(" · ") }
        },
        c.lineas.takeIf { it.isNotEmpty() }?.let { "Pedido" to it.joinToString("\n") { l -> "${l.cantidad}× ${l.nombre}" } },
    )
}

/**
 * For example, 0 or less gives "recién", 45 gives "hace 45 min", 125 gives "hace 2 h 5 min", 1500
 * gives "hace 1 día" and 4320 gives "hace 3 días".
 */
private fun hace(minutos: Int): String = when {
    minutos < 1 -> "recién"
    minutos < 60 -> "hace $minutos min"
    minutos < 24 * 60 -> {
        val h = minutos / 60
        val m = minutos % 60
        "hace $h h" + if (m > 0) " $m min" else ""
    }
    minutos < 48 * 60 -> "hace 1 día"
    else -> "hace ${minutos / (24 * 60)} días"
}
