/*
 * The door post in two halves: the box office sells entries (VenderEntradas) and the doorman
 * validates them (ValidarIngreso); an admin gets both as two tabs. As in BarraPantalla, all screen
 * state lives in remembered MutableState holders created at the top of each half, and those
 * holders are handed by reference to the top-level helpers (vender, imprimir, leerEnLaPuerta,
 * dejarPasar, dejarPasarSinEntrada), which launch coroutines, call the API and write results back.
 * Every reading, from the USB reader or the camera, goes through LecturaDeCodigos.interpretar.
 */
package app.rendato.point.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.rendato.point.RendaToPointApp
import app.rendato.point.data.ApiError
import app.rendato.point.data.Bloqueo
import app.rendato.point.data.CobroPendiente
import app.rendato.point.data.Confirmacion
import app.rendato.point.data.Cortesia
import app.rendato.point.data.DniLeido
import app.rendato.point.data.EntradaPuerta
import app.rendato.point.data.EntradaVendida
import app.rendato.point.data.Escaneo
import app.rendato.point.data.IngresoSinEntrada
import app.rendato.point.data.LecturaDeCodigos
import app.rendato.point.data.Puerta
import app.rendato.point.data.ResultadoDelCobro
import app.rendato.point.data.TandaPuerta
import app.rendato.point.data.Validacion
import app.rendato.point.data.cobrarConPosnet
import app.rendato.point.data.entradaDe
import app.rendato.point.device.LectorUsb
import app.rendato.point.device.MedioDeCobro
import app.rendato.point.device.TicketImpreso
import app.rendato.point.device.TipoDeTarjeta

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Pantalla de la puerta: boletería (vender entradas) y/o portería (validar el ingreso). */
@Composable
fun PuertaPantalla(app: RendaToPointApp, boleteria: Boolean, portero: Boolean) {
    // Con las dos mitades (admin) se elige con dos pestañas; con una sola, va directo.
    var pestana by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        if (boleteria && portero) {
            TabRow(selectedTabIndex = pestana, containerColor = Paleta.superficie) {
                Tab(selected = pestana == 0, onClick = { pestana = 0 }, text = { Text("Vender entradas") })
                Tab(selected = pestana == 1, onClick = { pestana = 1 }, text = { Text("Validar ingreso") })
            }
        }
        if (boleteria && (!portero || pestana == 0)) VenderEntradas(app) else if (portero) ValidarIngreso(app)
    }
}

// ── boletería ──────────────────────────────────────────────────────────────

@Composable
private fun VenderEntradas(app: RendaToPointApp) {
    val scope = rememberCoroutineScope()
    val puertaState = remember { mutableStateOf<Puerta?>(null) }
    val puerta by puertaState
    // Tanda elegida por id, así sigue elegida cuando la puerta se recarga tras una venta.
    var elegidaId by remember { mutableStateOf<Long?>(null) }
    val variableState = remember { mutableStateOf(false) }
    var variable by variableState
    var montoTexto by remember { mutableStateOf("") }
    val dniState = remember { mutableStateOf("") }
    var dni by dniState
    val leidoState = remember { mutableStateOf<DniLeido?>(null) }
    val leido by leidoState
    val cantidadState = remember { mutableIntStateOf(1) }
    var cantidad by cantidadState
    val ocupadoState = remember { mutableStateOf(false) }
    val ocupado by ocupadoState
    val cobrandoConState = remember { mutableStateOf<MedioDeCobro?>(null) }
    val devueltoState = remember { mutableStateOf<String?>(null) }
    var devuelto by devueltoState
    // "" = sin error.
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val aDevolverState = remember { mutableStateOf<CobroPendiente?>(null) }
    var aDevolver by aDevolverState
    val vendidasState = remember { mutableStateOf<List<EntradaVendida>>(emptyList()) }
    var vendidas by vendidasState
    val sinImprimirState = remember { mutableStateOf<String?>(null) }
    var sinImprimir by sinImprimirState
    val tiposAElegirState = remember { mutableStateOf<List<TipoDeTarjeta>?>(null) }
    var tiposAElegir by tiposAElegirState
    // Efectivo u otro posnet esperando su confirmación.
    var aConfirmar by remember { mutableStateOf<MedioDeCobro?>(null) }
    var cortesiaAbierta by remember { mutableStateOf(false) }
    var cortesia by remember { mutableStateOf<Cortesia?>(null) }
    val ingresoRegistradoState = remember { mutableStateOf<String?>(null) }
    var ingresoRegistrado by ingresoRegistradoState
    val registrandoIngresoState = remember { mutableStateOf(false) }
    var registrandoIngreso by registrandoIngresoState
    val foco = remember { FocusRequester() }
    val digital = rememberCobroDigital(app)

    LaunchedEffect(Unit) {
        try { puertaState.value = app.api.puerta() } catch (e: ApiError) { error = e.message ?: "" }
    }
    // Al elegir el monto libre, el foco va a su campo.
    LaunchedEffect(variable) { if (variable) pedirFocoMonto(foco) }
    // Un DNI leído con el lector USB completa el campo.
    EscucharLector { raw -> if (!ocupado) leerDni(raw, dniState, leidoState, errorState) }

    val p = puerta
    val montoTipeado = montoTexto.toLongOrNull()
    // El monto libre se vende como una tanda armada con el monto tipeado.
    val elegida = if (variable && p?.variable != null) TandaPuerta(0, p.variable, (montoTipeado ?: 0L).toDouble(), null, null)
                  else p?.tandas?.firstOrNull { it.id == elegidaId }
    val total = (elegida?.precio ?: 0.0) * cantidad
    val que = elegida?.let { "$cantidad× ${it.nombre}" }.orEmpty()
    // Everything vender needs, so each payment path calls it the same way.
    val venderCon: (TandaPuerta, MedioDeCobro, TipoDeTarjeta?) -> Unit = { t, medio, tarjeta ->
        vender(t, montoTipeado, cantidad > 1, scope, variableState, dniState, leidoState, cantidadState,
            ocupadoState, cobrandoConState, devueltoState, errorState, app, aDevolverState, vendidasState,
            puertaState, sinImprimirState, medio, tarjeta)
    }

    val c = cortesia
    if (c != null) {
        CortesiaEmitida(c, sinImprimir, onSeguir = { cortesia = null; sinImprimir = null }) {
            scope.launch { imprimirCortesiaEntrada(c, app, sinImprimirState) }
        }
        return
    }

    if (vendidas.isNotEmpty()) {
        val n = vendidas.size
        Veredicto(
            ok = true,
            titulo = if (n == 1) "ENTRADA VENDIDA" else "$n ENTRADAS VENDIDAS",
            lineas = vendidas.map { e ->
                listOfNotNull(e.tanda ?: "Entrada", precio(e.monto), e.dni?.let { "DNI $it" }).joinToString(" · ")
            },
            detalle = "Sale un ticket con QR por entrada.",
        ) {
            sinImprimir?.let { Aviso(it, Paleta.noche) }
            ingresoRegistrado?.let { Aviso(it, Paleta.noche) }
            // Registra el ingreso de lo vendido de una, para quien entra ya.
            if (ingresoRegistrado == null) {
                BotonGrande(if (registrandoIngreso) "Registrando…" else "REGISTRAR INGRESO",
                    habilitado = !registrandoIngreso, color = Paleta.noche) {
                    registrandoIngreso = true
                    scope.launch { registrarIngresos(vendidas, app, ingresoRegistradoState, registrandoIngresoState) }
                }
            }
            BotonGrande("NUEVA VENTA", color = Paleta.noche) {
                vendidas = emptyList(); ingresoRegistrado = null; sinImprimir = null
            }
            BotonSecundario("Reimprimir") {
                scope.launch { imprimirEntradasVendidas(vendidas, app, puertaState, sinImprimirState) }
            }
        }
        return
    }

    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Cobros con QR o posnet que quedaron sin confirmar: al confirmarse salen sus entradas.
        CobrosPorConfirmar(app, "entrada") { _, hecha -> imprimir(app, puertaState, sinImprimirState, entradasDe(hecha)) }

        if (p == null) {
            if (error.isNotEmpty()) Aviso(error) else Text("Cargando entradas…", color = Paleta.apagado)
            BotonSecundario("Reintentar") {
                error = ""
                scope.launch {
                    try { puertaState.value = app.api.puerta() } catch (e: ApiError) { error = e.message ?: "" }
                }
            }
            return@Column
        }

        Text(p.evento.ifBlank { "Entradas" }, color = Paleta.texto, fontSize = 24.sp, fontWeight = FontWeight.Black)
        if (p.tandas.isEmpty() && p.variable == null) Aviso("No hay entradas a la venta.", Paleta.aviso)
        p.tandas.forEach { t ->
            val agotada = t.quedan != null && t.quedan <= 0
            OpcionDeEntrada(
                nombre = t.nombre,
                nota = listOfNotNull(
                    precio(t.precio),
                    t.quedan?.let { if (agotada) "Agotada" else "Quedan $it" },
                    t.membresia,
                    if (t.requiereDni) "Requiere DNI" else null,
                ).joinToString(" · "),
                elegida = !variable && elegidaId == t.id,
                habilitada = !agotada && !ocupado,
            ) { elegidaId = t.id; variable = false; error = "" }
        }
        p.variable?.let { nombre ->
            OpcionDeEntrada(
                nombre = nombre,
                nota = "Monto libre" + (p.maximoVariable?.let { " · hasta ${precio(it.toDouble())}" } ?: ""),
                elegida = variable,
                habilitada = !ocupado,
            ) { variable = true; error = "" }
        }
        if (variable) {
            OutlinedTextField(
                value = montoTexto,
                onValueChange = { montoTexto = it.filter(Char::isDigit).take(9) },
                modifier = Modifier.fillMaxWidth().focusRequester(foco),
                label = { Text("Monto") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Cantidad", color = Paleta.apagado, fontSize = 16.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = { if (cantidad > 1) cantidad-- }, enabled = !ocupado) {
                Text("−", color = Paleta.violetaClaro, fontSize = 26.sp, fontWeight = FontWeight.Black)
            }
            Text("$cantidad", color = Paleta.texto, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = { cantidad++ }, enabled = !ocupado) {
                Text("+", color = Paleta.violetaClaro, fontSize = 26.sp, fontWeight = FontWeight.Black)
            }
        }

        // El DNI se tipea o se escanea; lo leído del documento va solo si sigue siendo ese número.
        OutlinedTextField(
            value = dni,
            onValueChange = { dni = it.filter(Char::isDigit).take(8) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("DNI") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        leido?.takeIf { it.dni == dni }?.let { d ->
            Text(listOf(d.nombre, d.apellido).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "DNI ${d.dni}" },
                color = Paleta.texto, fontWeight = FontWeight.SemiBold)
        }
        TextButton(onClick = {
            scope.launch { app.posnet.escanear()?.let { leerDni(it, dniState, leidoState, errorState) } }
        }, enabled = !ocupado) { Text("Escanear DNI", color = Paleta.violetaClaro, fontWeight = FontWeight.SemiBold) }
        LectorConectado("Lector conectado: escaneá el DNI con el lector")

        if (error.isNotEmpty()) Aviso(error)
        devuelto?.let { Aviso(it, Paleta.exito) }
        sinImprimir?.let { Aviso(it, Paleta.aviso) }
        aDevolver?.let { cobro ->
            DevolverAlCliente(app, cobro) { devuelto = it; aDevolver = null; error = "" }
        }

        BotonesDeCobro(
            conQr = digital.habilitado,
            conTarjeta = p.conPoint && app.posnet.leeTarjetas,
            montoConTarjeta = total,
            montoEfectivo = total,
            habilitado = !ocupado && elegida != null,
            procesando = cobrandoConState.value,
        ) { medio ->
            val t = elegida ?: return@BotonesDeCobro
            // Lo que falta se avisa antes de cobrar nada.
            val falta = porQueNoSeVende(t, variable, montoTipeado, dni, p)
            if (falta != null) { error = falta; return@BotonesDeCobro }
            error = ""
            when (medio) {
                MedioDeCobro.EFECTIVO, MedioDeCobro.OTRO_POSNET -> aConfirmar = medio
                MedioDeCobro.QR -> venderCon(t, medio, null)
                MedioDeCobro.TARJETA -> scope.launch {
                    elegirTarjetaYVender(t, montoTipeado, cantidad > 1, scope, variableState, dniState, leidoState,
                        cantidadState, ocupadoState, cobrandoConState, devueltoState, errorState, app, aDevolverState,
                        vendidasState, puertaState, sinImprimirState, tiposAElegirState)
                }
            }
        }

        // La cortesía es de una entrada de una tanda (no del monto libre).
        if (elegida != null && !variable) {
            BotonSecundario("Cortesía") { cortesiaAbierta = true }
        }
    }

    val t = elegida
    if (t != null) {
        when (aConfirmar) {
            MedioDeCobro.EFECTIVO -> ConfirmarEfectivo(total, que,
                onConfirmar = { aConfirmar = null; venderCon(t, MedioDeCobro.EFECTIVO, null) },
                onCancelar = { aConfirmar = null })
            MedioDeCobro.OTRO_POSNET -> ConfirmarOtroPosnet(total,
                onConfirmar = { aConfirmar = null; venderCon(t, MedioDeCobro.OTRO_POSNET, null) },
                onCancelar = { aConfirmar = null })
            else -> {}
        }
        tiposAElegir?.let { tipos ->
            ElegirTarjeta(total, tipos,
                onElegir = { tipo -> tiposAElegir = null; venderCon(t, MedioDeCobro.TARJETA, tipo) },
                onCancelar = { tiposAElegir = null })
        }
        if (cortesiaAbierta) {
            DialogoDeCortesia(
                que = "1× ${t.nombre}",
                valor = t.precio,
                conClave = false,
                emitir = { clave, invitado ->
                    val hecha = app.api.cortesiaDeEntrada(t.id, dni.ifBlank { null }, leido, clave, invitado)
                    // Se muestra después de imprimir: al mostrarla se va el diálogo y su corrutina.
                    imprimirCortesiaEntrada(hecha, app, sinImprimirState)
                    cortesia = hecha
                },
                onCerrar = { cortesiaAbierta = false },
            )
        }
    }
}

/** Una tanda (o el monto libre) para elegir: fila entera tocable, resaltada si está elegida. */
@Composable
private fun OpcionDeEntrada(nombre: String, nota: String, elegida: Boolean, habilitada: Boolean, onElegir: () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(if (elegida) Paleta.violeta else Paleta.superficie, RoundedCornerShape(14.dp))
            .clickable(enabled = habilitada, onClick = onElegir)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Text(nombre, color = if (habilitada || elegida) Paleta.texto else Paleta.apagado, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(nota, color = if (elegida) Paleta.texto else Paleta.apagado, fontSize = 14.sp)
    }
}

/** Por qué no se puede vender así (sin DNI, sin monto, monto de más), o null si se puede. */
private fun porQueNoSeVende(t: TandaPuerta, variable: Boolean, monto: Long?, dni: String, p: Puerta): String? = when {
    variable && (monto == null || monto <= 0) -> "Tipeá el monto de la entrada."
    variable && p.maximoVariable != null && (monto ?: 0L) > p.maximoVariable -> "El monto máximo es ${precio(p.maximoVariable.toDouble())}."
    t.requiereDni && dni.isBlank() -> "Esta entrada requiere DNI: tipealo o escanealo."
    else -> null
}

/** Una lectura en el campo DNI: un documento lo completa; lo demás se avisa. */
private fun leerDni(raw: String, dni: MutableState<String>, leido: MutableState<DniLeido?>, error: MutableState<String>) {
    when (val e = LecturaDeCodigos.interpretar(raw)) {
        is Escaneo.Documento -> { dni.value = e.dni.dni; leido.value = e.dni; error.value = "" }
        is Escaneo.Ilegible -> error.value = "No se pudo leer el DNI: ${LecturaDeCodigos.paraSoporte(e.texto)}"
        is Escaneo.Entrada -> error.value = "Eso no es un DNI: escaneá el documento o tipealo."
    }
}

/**
 * Vende [cantidad] entradas de [elegida] (o del monto libre si [variable]): en efectivo u otro
 * posnet directo con la API; con QR o tarjeta a través del posnet, y su resultado se trata como
 * en la caja. Lo vendido queda en [vendidas], se imprime y la puerta se recarga (quedan).
 */
fun vender(
    elegida: TandaPuerta,
    montoTipeado: Long?,
    varias: Boolean,
    scope: CoroutineScope,
    variable: MutableState<Boolean>,
    dni: MutableState<String>,
    leido: MutableState<DniLeido?>,
    cantidad: MutableIntState,
    ocupado: MutableState<Boolean>,
    cobrandoCon: MutableState<MedioDeCobro?>,
    devuelto: MutableState<String?>,
    error: MutableState<String>,
    app: RendaToPointApp,
    aDevolver: MutableState<CobroPendiente?>,
    vendidas: MutableState<List<EntradaVendida>>,
    puerta: MutableState<Puerta?>,
    sinImprimir: MutableState<String?>,
    medio: MedioDeCobro,
    tarjeta: TipoDeTarjeta?,
) {
    // Set before launching so the buttons disable at once; finally clears them on every path.
    ocupado.value = true
    cobrandoCon.value = medio
    error.value = ""
    devuelto.value = null
    // Con monto libre no va la tanda; sin él, no va monto.
    val tandaId = if (variable.value) null else elegida.id
    val monto = if (variable.value) montoTipeado else null
    val documento = dni.value.trim().ifEmpty { null }
    // Lo leído del documento va solo si es del DNI que se manda.
    val persona = leido.value?.takeIf { it.dni == documento }
    val n = cantidad.intValue
    scope.launch {
        try {
            val entradas = when (medio) {
                MedioDeCobro.EFECTIVO, MedioDeCobro.OTRO_POSNET ->
                    app.api.venderEnEfectivo(tandaId, documento, n, persona, monto, medio == MedioDeCobro.OTRO_POSNET)
                else -> when (val r = cobrarConPosnet(app.api, app.posnet, medio, tarjeta,
                    cobroEntrada(app, elegida, documento, n, persona, monto))) {
                    is ResultadoDelCobro.Listo -> entradasDe(r.confirmacion)
                    is ResultadoDelCobro.SinConfirmar -> {
                        // Queda en CobrosPorConfirmar: sus entradas salen cuando se confirme.
                        app.sinConfirmar.agregar(cobroSinConfirmar(r.cobro, r.orderId, r.referenciaDelPago, 0.0,
                            if (varias) "$n× ${elegida.nombre}" else elegida.nombre, "entrada"))
                        null
                    }
                    is ResultadoDelCobro.Fallo -> { error.value = r.mensaje; aDevolver.value = r.aDevolver; null }
                    ResultadoDelCobro.Cancelado -> null
                }
            } ?: return@launch
            vendidas.value = entradas
            dni.value = ""
            leido.value = null
            cantidad.intValue = 1
            imprimir(app, puerta, sinImprimir, entradas)
            // Se recarga para que se vea cuántas quedan.
            runCatching { app.api.puerta() }.onSuccess { puerta.value = it }
        } catch (e: ApiError) {
            error.value = e.message ?: "No se pudo vender la entrada."
        } finally {
            ocupado.value = false
            cobrandoCon.value = null
        }
    }
}

/** Las entradas que trae la confirmación de un cobro de entradas. */
private fun entradasDe(c: Confirmacion.Hecha): List<EntradaVendida> =
    c.todas.ifEmpty { listOf(c.datos) }.map { entradaDe(it) }

/**
 * Imprime un ticket con su QR por entrada, con el evento de [puerta] si la entrada no lo trae.
 * Si alguno no sale deja el motivo en [sinImprimir] y lo devuelve; si salen todos, null.
 */
suspend fun imprimir(
    app: RendaToPointApp,
    puerta: MutableState<Puerta?>,
    sinImprimir: MutableState<String?>,
    entradas: List<EntradaVendida>,
): String? {
    var salieron = true
    entradas.forEach { e ->
        val ticket = TicketImpreso(
            encabezado = e.evento ?: puerta.value?.evento?.takeIf { it.isNotBlank() } ?: "Entrada",
            subtitulo = e.tanda ?: "Entrada",
            lineas = listOfNotNull(TicketImpreso.persona(e.titular)?.let { "Titular" to it }, e.dni?.let { "DNI" to it }),
            total = precio(e.monto),
            qr = e.qr,
            pie = listOf("Presentá este QR en la puerta"),
        )
        if (!app.posnet.imprimir(ticket.dibujar())) salieron = false
    }
    sinImprimir.value = if (salieron) null else app.posnet.motivoSinImprimir ?: "No salió el ticket de la entrada."
    return sinImprimir.value
}

// ── portería ───────────────────────────────────────────────────────────────

@Composable
private fun ValidarIngreso(app: RendaToPointApp) {
    val scope = rememberCoroutineScope()
    val ocupadoState = remember { mutableStateOf(false) }
    val ocupado by ocupadoState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val validacionState = remember { mutableStateOf<Validacion?>(null) }
    var validacion by validacionState
    // true una vez registrado el ingreso de la entrada en pantalla.
    val adentroState = remember { mutableStateOf(false) }
    val adentro by adentroState
    val ingresoState = remember { mutableStateOf<IngresoSinEntrada?>(null) }
    var ingreso by ingresoState
    val ilegibleState = remember { mutableStateOf<String?>(null) }
    var ilegible by ilegibleState
    // El último documento leído, para dejarlo pasar sin entrada.
    val documentoState = remember { mutableStateOf<DniLeido?>(null) }
    val documento by documentoState
    var dniTipeado by remember { mutableStateOf("") }

    val limpiar = { validacion = null; ingreso = null; ilegible = null; errorState.value = null }
    // codigo null = cámara.
    val leer = { codigo: String? ->
        leerEnLaPuerta(scope, app, ocupadoState, errorState, validacionState, adentroState,
            ingresoState, ilegibleState, documentoState, codigo)
    }
    EscucharLector { codigo -> if (!ocupado) { limpiar(); leer(codigo) } }

    // Al pie de cada veredicto: leer otra (con el lector conectado, se lee con el lector) o volver.
    val siguiente: @Composable () -> Unit = {
        error?.let { Aviso(it, Paleta.noche) }
        BotonGrande(if (LectorUsb.conectado) "SIGUIENTE" else "ESCANEAR OTRA", color = Paleta.noche) {
            limpiar()
            if (!LectorUsb.conectado) leer(null)
        }
        BotonSecundario("Volver") { limpiar() }
    }

    ilegible?.let { texto ->
        Veredicto(
            ok = false,
            titulo = "LECTURA ILEGIBLE",
            lineas = listOf("No se pudo leer el documento: volvé a escanearlo o tipeá el DNI."),
            color = Paleta.aviso,
            datos = listOf("Para soporte" to texto),
            acciones = siguiente,
        )
        return
    }

    ingreso?.let { i ->
        Veredicto(
            ok = i.ok,
            titulo = if (i.ok) "INGRESO SIN ENTRADA" else i.mensaje,
            detalle = if (i.ok) i.mensaje else null,
            datos = listOfNotNull(
                i.nombre?.let { "Nombre" to it },
                i.edad?.let { "Edad" to "$it" },
                i.hora?.let { "Hora" to it },
            ) + datosDelBloqueo(i.bloqueo),
            acciones = siguiente,
        )
        return
    }

    val v = validacion
    if (v != null) {
        val e = v.entrada
        val persona = v.persona
        val color = when {
            v.ok -> Paleta.exito
            v.estado in setOf("nodni", "no_active_event", "wrong_sector") -> Paleta.aviso
            else -> Paleta.peligro
        }
        // Por DNI, los datos de la persona mandan sobre los de la entrada.
        val datos = listOfNotNull(
            persona?.nombre?.let { "Nombre" to it },
            persona?.let { "DNI" to it.dni },
            persona?.edad?.let { "Edad" to "$it" },
            persona?.entroA?.let { "Entró" to it + if (persona.entroSinEntrada) " (sin entrada)" else "" },
        ) + (e?.let { datosDeLaEntrada(it) } ?: emptyList())
            .filterNot { persona != null && it.first in setOf("Titular", "DNI", "Edad") } +
            listOfNotNull(v.sector.takeIf { it.isNotEmpty() }?.let { "Sector" to it.joinToString(", ") }) +
            datosDelBloqueo(v.bloqueo)
        Veredicto(
            ok = v.ok,
            titulo = when {
                adentro && v.ok -> "INGRESO REGISTRADO"
                v.estado == "blacklist" -> "LISTA NEGRA"
                else -> v.mensaje ?: "Error"
            },
            detalle = if (v.estado == "blacklist") v.mensaje else null,
            // Por DNI se listan todas sus entradas.
            lineas = if (persona != null) v.entradas.map { renglonDeEntrada(it) } else emptyList(),
            color = color,
            datos = datos,
        ) {
            val qr = e?.qr
            if (v.ok && !adentro && qr != null) {
                BotonGrande(if (ocupado) "Registrando…" else "DEJAR PASAR", habilitado = !ocupado, color = Paleta.noche) {
                    dejarPasar(scope, app, ocupadoState, errorState, validacionState, adentroState, qr)
                }
            }
            // Un DNI sin entradas (ni bloqueado, ni ya adentro) puede pasar sin entrada.
            val d = documento
            if (v.via == "DNI" && v.entradas.isEmpty() && d != null &&
                v.estado !in setOf("blacklist", "ya_ingreso", "invalid", "no_active_event")) {
                BotonGrande(if (ocupado) "Registrando…" else "DEJAR PASAR SIN ENTRADA", habilitado = !ocupado, color = Paleta.noche) {
                    dejarPasarSinEntrada(scope, app, ocupadoState, errorState, ingresoState, d.dni, d)
                }
            }
            siguiente()
        }
        return
    }

    Column(
        Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Escaneá el QR de la entrada o el DNI.", color = Paleta.apagado, fontSize = 18.sp, textAlign = TextAlign.Center)
        LectorConectado("Lector conectado: escaneá con el lector")
        error?.let { Aviso(it) }
        BotonGrande(
            if (ocupado) "Leyendo…" else if (LectorUsb.conectado) "USAR LA CÁMARA" else "ESCANEAR",
            habilitado = !ocupado,
        ) { leer(null) }
        OutlinedTextField(
            value = dniTipeado,
            onValueChange = { dniTipeado = it.filter(Char::isDigit).take(8) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("DNI") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        BotonSecundario("Buscar DNI") {
            if (dniTipeado.isNotBlank() && !ocupado) { leer(dniTipeado); dniTipeado = "" }
        }
    }
}

/**
 * Lee un código (del lector, tipeado, o con la cámara si [codigo] es null) y lo consulta: una
 * entrada se valida sin registrar; un documento trae la persona y sus entradas; lo ilegible se
 * muestra para soporte.
 */
private fun leerEnLaPuerta(
    scope: CoroutineScope, app: RendaToPointApp, ocupado: MutableState<Boolean>, error: MutableState<String?>,
    validacion: MutableState<Validacion?>, adentro: MutableState<Boolean>,
    ingreso: MutableState<IngresoSinEntrada?>, ilegible: MutableState<String?>,
    documento: MutableState<DniLeido?>, codigo: String?,
) {
    ocupado.value = true
    error.value = null
    scope.launch {
        try {
            val raw = codigo ?: app.posnet.escanear() ?: return@launch
            adentro.value = false
            ingreso.value = null
            when (val e = LecturaDeCodigos.interpretar(raw)) {
                is Escaneo.Entrada -> validacion.value = app.api.validarEntrada(e.codigo, false)
                is Escaneo.Documento -> {
                    documento.value = e.dni
                    validacion.value = app.api.validarDni(e.dni.dni, e.dni)
                }
                is Escaneo.Ilegible -> ilegible.value = LecturaDeCodigos.paraSoporte(e.texto)
            }
        } catch (e: ApiError) { error.value = e.message }
        finally { ocupado.value = false }
    }
}

/** Registra el ingreso de la entrada [qr]; el veredicto pasa a ser el del registro. */
private fun dejarPasar(
    scope: CoroutineScope, app: RendaToPointApp, ocupado: MutableState<Boolean>, error: MutableState<String?>,
    validacion: MutableState<Validacion?>, adentro: MutableState<Boolean>, qr: String,
) {
    ocupado.value = true
    error.value = null
    scope.launch {
        try {
            validacion.value = app.api.validarEntrada(qr, true)
            adentro.value = true
        } catch (e: ApiError) { error.value = e.message }
        finally { ocupado.value = false }
    }
}

/** Registra el ingreso de un DNI sin entrada. */
private fun dejarPasarSinEntrada(
    scope: CoroutineScope, app: RendaToPointApp, ocupado: MutableState<Boolean>, error: MutableState<String?>,
    ingreso: MutableState<IngresoSinEntrada?>, dni: String, persona: DniLeido?,
) {
    ocupado.value = true
    error.value = null
    scope.launch {
        try { ingreso.value = app.api.ingresarSinEntrada(dni, persona) }
        catch (e: ApiError) { error.value = e.message }
        finally { ocupado.value = false }
    }
}

/** Los datos de una entrada revisada, para el veredicto; se omite lo que falta. */
private fun datosDeLaEntrada(e: EntradaPuerta): List<Pair<String, String>> = listOfNotNull(
    e.titular?.let { "Titular" to it },
    e.dni?.let { "DNI" to it },
    e.edad?.let { "Edad" to "$it" },
    e.tanda?.let { "Tipo" to it },
    e.membresia?.let { "Membresía" to it },
    e.evento?.let { "Evento" to it },
    e.acompanantes.takeIf { it > 0 }?.let { "Acompañantes" to "$it" },
    e.usadaA?.let { "Usada" to listOfNotNull(it, e.usadaPor).joinToString(" · ") },
    e.devolucion?.let { "Devolución" to it },
    e.porQueOtroSector?.let { "Otro sector" to it },
    e.avisoHora?.let { "Horario" to it },
)

/** La lista negra, si la persona está: motivo y hasta cuándo (el mensaje va como detalle). */
private fun datosDelBloqueo(b: Bloqueo?): List<Pair<String, String>> = listOfNotNull(
    b?.let { "Lista negra" to listOfNotNull(it.motivo, it.hasta?.let { h -> "hasta $h" }).joinToString(" · ") },
)

/** Una entrada de un DNI en una línea, p. ej. "General · usada 23:40". */
private fun renglonDeEntrada(e: EntradaPuerta): String = (e.tanda ?: "Entrada") + " · " + when {
    e.devolucion != null -> "devuelta"
    e.usada -> "usada ${e.usadaA}"
    !e.enSector -> "de otro sector"
    else -> "sin usar"
}
