/*
 * The cashier screen (Caja). All screen state lives in remembered MutableState holders created at
 * the top and handed by reference to the top-level helpers: sumar adds one unit to the cart, and
 * cajaPantallaCobrar runs a sale (cash and "otro posnet" straight through the API, QR and card
 * through the posnet) and writes its outcome back into those holders. The screen shows one of, in
 * this order: the deposit return, the issued courtesy, the refund offer of a failed charge, the
 * emitted comandas, or the catalogue with the cart and the payment buttons. Products show as a
 * grid, or as a list while searching.
 */
package app.rendato.point.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

import app.rendato.point.BuildConfig
import app.rendato.point.RendaToPointApp
import app.rendato.point.data.ApiError
import app.rendato.point.data.CobroPendiente
import app.rendato.point.data.Comanda
import app.rendato.point.data.Cortesia
import app.rendato.point.data.Cupo
import app.rendato.point.data.Producto
import app.rendato.point.data.ResultadoDelCobro
import app.rendato.point.data.avisosDe
import app.rendato.point.data.cobrarConPosnet
import app.rendato.point.data.comandaDe
import app.rendato.point.data.fotoChica
import app.rendato.point.device.MedioDeCobro
import app.rendato.point.device.TipoDeTarjeta

import coil.Coil
import coil.request.ImageRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Pantalla de la caja: catálogo, pedido, cobro y tickets. */
@Composable
fun CajaPantalla(app: RendaToPointApp) {
    // Las ventas en curso se cancelan si la caja sale de pantalla.
    val scope = rememberCoroutineScope()
    val productos by app.catalogo.productos.collectAsState()
    val sinEvento by app.catalogo.sinEvento.collectAsState()
    val digital = rememberCobroDigital(app)

    // Cada estado se guarda como holder, que escriben los helpers, y como var delegada para leerlo
    // acá; los dos son el mismo objeto.
    val carrito = remember { mutableStateMapOf<Producto, Int>() }
    val busqueda = remember { mutableStateOf("") }
    val categoria = remember { mutableStateOf<String?>(null) }
    val separar = remember { mutableStateOf(false) }
    val ocupado = remember { mutableStateOf(false) }
    val cobrandoCon = remember { mutableStateOf<MedioDeCobro?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val avisoCupoState = remember { mutableStateOf<String?>(null) }
    var avisoCupo by avisoCupoState
    val avisoStockState = remember { mutableStateOf<String?>(null) }
    var avisoStock by avisoStockState
    val sinImprimirState = remember { mutableStateOf<String?>(null) }
    var sinImprimir by sinImprimirState
    // El pedido como estaba cuando se canceló, para recuperarlo.
    val vaciadoState = remember { mutableStateOf<Map<Producto, Int>?>(null) }
    var vaciado by vaciadoState
    val emitidasState = remember { mutableStateOf<List<Comanda>?>(null) }
    var emitidas by emitidasState
    val aDevolverState = remember { mutableStateOf<CobroPendiente?>(null) }
    var aDevolver by aDevolverState
    val tiposState = remember { mutableStateOf<List<TipoDeTarjeta>?>(null) }
    var tiposAElegir by tiposState
    // (salió, mensaje) del ticket de prueba; sin mensaje no se muestra.
    val prueba = remember { mutableStateOf(true to "") }
    var confirmar by remember { mutableStateOf<MedioDeCobro?>(null) }
    var pagoMixto by remember { mutableStateOf(false) }
    var regalar by remember { mutableStateOf(false) }
    var cortesia by remember { mutableStateOf<Cortesia?>(null) }
    var envases by remember { mutableStateOf(false) }
    var devuelto by remember { mutableStateOf<String?>(null) }
    var menu by remember { mutableStateOf(false) }

    // Los dos totales salen de los dos precios de cada producto: el digital (QR y tarjeta) y el
    // de efectivo (también otro posnet).
    val total = carrito.entries.sumOf { (p, n) -> p.precio * n }
    val totalEfectivo = carrito.entries.sumOf { (p, n) -> p.precioEfectivo * n }
    val detalle = detalleDe(carrito)

    fun cobrar(medio: MedioDeCobro, tipo: TipoDeTarjeta? = null, efectivo: Double? = null) {
        devuelto = null
        cajaPantallaCobrar(carrito, scope, ocupado, cobrandoCon, errorState, avisoCupoState, app, separar,
            sinImprimirState, vaciadoState, avisoStockState, emitidasState, total, aDevolverState, medio, tipo, efectivo)
    }

    if (envases) {
        DevolverEnvase(app) { envases = false }
        return
    }

    cortesia?.let { c ->
        CortesiaEmitida(
            c = c,
            sinImprimir = sinImprimir,
            onSeguir = { cortesia = null; sinImprimir = null },
            onReimprimir = { scope.launch { ImprimirCortesiaAccion(app, sinImprimirState, c)() } },
        )
        return
    }

    // El server rechazó un cobro ya pagado (por ejemplo, se agotó el producto): se le devuelve.
    aDevolver?.let { cobro ->
        Veredicto(ok = false, titulo = "COBRO RECHAZADO", detalle = error) {
            DevolverAlCliente(app, cobro) { mensaje -> aDevolver = null; error = null; devuelto = mensaje }
            BotonSecundario("Volver al pedido") { aDevolver = null }
        }
        return
    }

    emitidas?.let { comandas ->
        Veredicto(
            ok = true,
            titulo = if (comandas.size > 1) "${comandas.size} COMANDAS" else "COBRADO",
            lineas = comandas.flatMap { c -> c.lineas.map { "${it.cantidad}× ${it.nombre}" } },
            datos = listOfNotNull(
                "Total" to precio(comandas.sumOf { it.pagado }),
                comandas.firstOrNull()?.let { "Pago" to medioDePago(it.metodo) },
            ),
            detalle = if (comandas.any { it.comprobantes.isNotEmpty() })
                "Los envases salen con su comprobante de depósito: se devuelve en la caja." else null,
        ) {
            sinImprimir?.let { Aviso(it, Paleta.noche) }
            avisoStock?.let { Aviso(it, Paleta.aviso) }
            BotonGrande("Nueva venta", color = Paleta.noche) { emitidas = null }
            BotonSecundario("Reimprimir") { scope.launch { reimprimirComandas(app, sinImprimirState, comandas) } }
        }
        return
    }

    val lista = productos
    val categorias = lista.orEmpty().mapNotNull { it.categoria }.distinct()
    val texto = busqueda.value.trim()
    val visibles = lista.orEmpty().filter { p ->
        (categoria.value == null || p.categoria == categoria.value) &&
            (texto.isEmpty() || p.nombre.contains(texto, ignoreCase = true))
    }

    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Cobros con QR o posnet sin confirmar: al confirmarse sale su comanda.
        CobrosPorConfirmar(app, "comanda") { _, hecha ->
            imprimirComandas(app, sinImprimirState, hecha.todas.map { comandaDe(it) })
            sinImprimirState.value
        }
        if (sinEvento) Aviso("No hay un evento activo: las ventas no se pueden registrar.", Paleta.aviso)
        error?.let { Aviso(it) }
        devuelto?.let { Aviso(it, Paleta.exito) }
        sinImprimir?.let {
            Aviso(it)
            TextButton(onClick = { scope.launch { reimprimirUltimoTicket(app, sinImprimirState) } }) {
                Text("Reimprimir el último", color = Paleta.aviso, fontWeight = FontWeight.SemiBold)
            }
        }
        prueba.value.let { (salio, mensaje) -> if (mensaje.isNotEmpty()) Aviso(mensaje, if (salio) Paleta.exito else Paleta.peligro) }
        avisoCupo?.let { Aviso(it, Paleta.aviso) }
        avisoStock?.let { Aviso(it, Paleta.aviso) }

        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = busqueda.value,
                onValueChange = { busqueda.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Buscar producto") },
                singleLine = true,
                trailingIcon = if (busqueda.value.isEmpty()) null else {
                    { LimpiarBusquedaBoton(busqueda).Content() }
                },
            )
            Box {
                TextButton(onClick = { menu = true; prueba.value = true to "" }) { Text("Más", color = Paleta.violetaClaro) }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = Paleta.superficie2) {
                    DropdownMenuItem(
                        text = { Text("Reimprimir el último") },
                        enabled = ultimoTicket.isNotEmpty(),
                        onClick = { menu = false; scope.launch { reimprimirUltimoTicket(app, sinImprimirState) } },
                    )
                    DropdownMenuItem(
                        text = { Text("Ticket de prueba") },
                        onClick = { menu = false; scope.launch { imprimirTicketDePrueba(app, prueba) } },
                    )
                    if (BuildConfig.ENVASES) {
                        DropdownMenuItem(text = { Text("Devolver envase") }, onClick = { menu = false; envases = true })
                    }
                    DropdownMenuItem(
                        text = { Text("Recargar productos") },
                        onClick = { menu = false; error = null; scope.launch { cajaPantallaCargarCatalogo(app, errorState) } },
                    )
                }
            }
        }

        if (categorias.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item { with(FiltroTodasItem(categoria)) { Content() } }
                items(
                    categorias.size,
                    key = ClaveDeItem({ it!! }, categorias),
                    contentType = TipoDeContenidoDeItem(SinTipoDeContenido, categorias),
                ) { i -> with(CategoriaItem(categorias, categoria)) { Content(i) } }
            }
        }

        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                lista == null -> Text("Cargando productos…", color = Paleta.apagado)
                visibles.isEmpty() -> Text(
                    if (texto.isEmpty()) "No hay productos a la venta." else "Ningún producto se llama así.",
                    color = Paleta.apagado,
                )
                // Buscando, los resultados van en renglones.
                texto.isNotEmpty() -> LazyColumn {
                    val renglon = CajaPantallaListItemContent(visibles, carrito, ocupado, avisoCupoState, vaciadoState, avisoStockState)
                    items(
                        visibles.size,
                        key = CajaPantallaListKey({ (it as Producto).id }, visibles),
                        contentType = CajaPantallaListContentType(CajaPantallaListNoContentType, visibles),
                    ) { i -> renglon.invoke(this, i) }
                }
                else -> LazyVerticalGrid(GridCells.Adaptive(140.dp)) {
                    val mosaico = CajaPantallaGridItemContent(visibles, carrito, ocupado, avisoCupoState, vaciadoState, avisoStockState)
                    items(
                        visibles.size,
                        key = CajaPantallaGridKey({ (it as Producto).id }, visibles),
                        // Una celda por producto.
                        span = CajaPantallaGridSpan({ _, _ -> GridItemSpan(1) }, visibles),
                        contentType = CajaPantallaGridContentType(CajaPantallaGridNoContentType, visibles),
                    ) { i -> mosaico.invoke(this, i) }
                }
            }
        }

        if (carrito.isEmpty()) {
            vaciado?.let { antes ->
                TextButton(onClick = { carrito.putAll(antes); vaciado = null }) {
                    Text("Recuperar el pedido cancelado", color = Paleta.violetaClaro, fontWeight = FontWeight.SemiBold)
                }
            }
        } else {
            PedidoYCobro(app, carrito, separar, ocupado, cobrandoCon, digital.habilitado, total, totalEfectivo,
                onRegalar = { regalar = true },
                onPagoMixto = { pagoMixto = true },
                alCancelar = { vaciado = carrito.toMap(); carrito.clear(); avisoCupo = null; avisoStock = null },
            ) { medio ->
                when (medio) {
                    // Efectivo y otro posnet se confirman antes de registrar la venta.
                    MedioDeCobro.EFECTIVO, MedioDeCobro.OTRO_POSNET -> confirmar = medio
                    MedioDeCobro.QR -> cobrar(medio)
                    MedioDeCobro.TARJETA -> scope.launch {
                        cajaPantallaElegirTarjeta(app, carrito, scope, ocupado, cobrandoCon, errorState, avisoCupoState, separar,
                            sinImprimirState, vaciadoState, avisoStockState, emitidasState, total, aDevolverState, tiposState)
                    }
                }
            }
        }
    }

    when (confirmar) {
        MedioDeCobro.EFECTIVO -> ConfirmarEfectivo(totalEfectivo, if (separar.value) "$detalle (una comanda por producto)" else detalle,
            onConfirmar = { confirmar = null; cobrar(MedioDeCobro.EFECTIVO) }, onCancelar = { confirmar = null })
        MedioDeCobro.OTRO_POSNET -> ConfirmarOtroPosnet(totalEfectivo,
            onConfirmar = { confirmar = null; cobrar(MedioDeCobro.OTRO_POSNET) }, onCancelar = { confirmar = null })
        else -> Unit
    }
    tiposAElegir?.let { tipos ->
        ElegirTarjeta(total, tipos, onElegir = { t -> tiposAElegir = null; cobrar(MedioDeCobro.TARJETA, t) }, onCancelar = { tiposAElegir = null })
    }
    // La parte en efectivo ya se recibió: por QR se cobra el resto.
    if (pagoMixto) {
        DialogoDePagoMixto(total, onCobrar = { ef -> pagoMixto = false; cobrar(MedioDeCobro.QR, efectivo = ef) }, onCerrar = { pagoMixto = false })
    }
    if (regalar) {
        DialogoDeCortesia(
            que = detalle,
            valor = total,
            conClave = false,
            emitir = { clave, invitado ->
                val c = app.api.cortesiaDeProductos(carrito.toMap(), clave, invitado)
                // Se imprime antes de cambiar de pantalla: el diálogo se lleva su corrutina.
                imprimirCortesia(app, sinImprimirState, c)
                carrito.clear()
                vaciado = null
                cortesia = c
            },
            onCerrar = { regalar = false },
        )
    }
}

// El pedido por nombre y los botones de cobro.
@Composable
private fun PedidoYCobro(
    app: RendaToPointApp,
    carrito: SnapshotStateMap<Producto, Int>,
    separar: MutableState<Boolean>,
    ocupado: MutableState<Boolean>,
    cobrandoCon: MutableState<MedioDeCobro?>,
    conQr: Boolean,
    total: Double,
    totalEfectivo: Double,
    onRegalar: () -> Unit,
    onPagoMixto: () -> Unit,
    alCancelar: () -> Unit,
    onCobrar: (MedioDeCobro) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        val angosto = PaddingValues(horizontal = 8.dp)
        TextButton(onClick = onRegalar, enabled = !ocupado.value, contentPadding = angosto) { Text("Cortesía", color = Paleta.regalo) }
        if (conQr) {
            TextButton(onClick = onPagoMixto, enabled = !ocupado.value, contentPadding = angosto) { Text("Pago mixto", color = Paleta.violetaClaro) }
        }
        Spacer(Modifier.weight(1f))
        // Separar: una comanda por producto.
        Filtro("Separar", separar.value) { separar.value = !separar.value }
    }
    Column(Modifier.heightIn(max = 60.dp).verticalScroll(rememberScrollState())) {
        carrito.entries.sortedWith(ProductoPorNombre()).forEach { (p, n) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$n× ${p.nombre}", Modifier.weight(1f), color = Paleta.texto, fontSize = 15.sp)
                Text(precio(p.precio * n), color = Paleta.apagado, fontSize = 14.sp)
            }
        }
    }
    BotonesDeCobro(
        conQr = conQr,
        conTarjeta = app.posnet.leeTarjetas,
        montoConTarjeta = total,
        montoEfectivo = totalEfectivo,
        habilitado = !ocupado.value,
        procesando = cobrandoCon.value,
        alCancelar = alCancelar,
        compacto = true,
        onCobrar = onCobrar,
    )
}

/** "2× Agua, 1× Cerveza": el pedido por nombre. */
private fun detalleDe(pedido: Map<Producto, Int>): String =
    pedido.entries.sortedWith(ProductoPorNombre()).joinToString(", ") { "${it.value}× ${it.key.nombre}" }

/** Suma una unidad de [p] al pedido, salvo que el cupo no lo permita. */
internal fun sumar(
    carrito: SnapshotStateMap<Producto, Int>,
    avisoCupo: MutableState<String?>,
    vaciado: MutableState<Map<Producto, Int>?>,
    avisoStock: MutableState<String?>,
    p: Producto,
) {
    val enElPedido = carrito[p] ?: 0
    // Con el cupo lleno no se suma: queda a la vista el motivo.
    avisoCupo.value = Cupo.motivoParaNoAgregar(p, enElPedido)
    if (avisoCupo.value != null) return
    carrito[p] = enElPedido + 1
    avisoStock.value = p.sinStock
    // Con un pedido nuevo ya no se ofrece recuperar el cancelado.
    vaciado.value = null
}

/**
 * Cobra el pedido con [medio]. Efectivo y otro posnet registran la venta directo; QR y tarjeta
 * pasan por el posnet, y cada resultado deja la pantalla en su estado: Listo imprime las
 * comandas, SinConfirmar lo guarda para verificarlo, Fallo muestra el motivo (y, si hay, el cobro
 * a devolver) y Cancelado vuelve al pedido. Con [efectivo] (pago mixto) por QR se cobra el resto.
 */
internal fun cajaPantallaCobrar(
    carrito: SnapshotStateMap<Producto, Int>,
    scope: CoroutineScope,
    ocupado: MutableState<Boolean>,
    cobrandoCon: MutableState<MedioDeCobro?>,
    error: MutableState<String?>,
    avisoCupo: MutableState<String?>,
    app: RendaToPointApp,
    separar: MutableState<Boolean>,
    sinImprimir: MutableState<String?>,
    vaciado: MutableState<Map<Producto, Int>?>,
    avisoStock: MutableState<String?>,
    emitidas: MutableState<List<Comanda>?>,
    total: Double,
    aDevolver: MutableState<CobroPendiente?>,
    medio: MedioDeCobro,
    tarjetaTipo: TipoDeTarjeta?,
    efectivo: Double? = null,
) {
    // Se cobra el pedido tal como estaba al tocar.
    val pedido = carrito.toMap()
    val porProducto = separar.value
    ocupado.value = true
    cobrandoCon.value = medio
    error.value = null
    scope.launch {
        try {
            if (medio == MedioDeCobro.EFECTIVO || medio == MedioDeCobro.OTRO_POSNET) {
                val comandas = app.api.comandasEnEfectivo(pedido, porProducto, medio == MedioDeCobro.OTRO_POSNET)
                emitir(app, carrito, avisoCupo, vaciado, avisoStock, sinImprimir, emitidas, comandas, emptyList())
                return@launch
            }
            val r = cobrarConPosnet(app.api, app.posnet, medio, tarjetaTipo) {
                CobroArmado(app, pedido, porProducto, efectivo, total)(it)
            }
            when (r) {
                is ResultadoDelCobro.Listo -> emitir(app, carrito, avisoCupo, vaciado, avisoStock, sinImprimir, emitidas,
                    r.confirmacion.todas.map { comandaDe(it) }, avisosDe(r.confirmacion.datos))
                // Queda en "cobro sin confirmar": su comanda sale cuando se confirme.
                is ResultadoDelCobro.SinConfirmar -> {
                    app.sinConfirmar.agregar(
                        cobroSinConfirmar(r.cobro, r.orderId, r.referenciaDelPago, efectivo ?: 0.0, detalleDe(pedido), "comanda"),
                    )
                    carrito.clear()
                    vaciado.value = null
                }
                is ResultadoDelCobro.Fallo -> {
                    error.value = r.mensaje
                    aDevolver.value = r.aDevolver
                }
                ResultadoDelCobro.Cancelado -> Unit
            }
        } catch (e: ApiError) {
            error.value = e.message
        } finally {
            ocupado.value = false
            cobrandoCon.value = null
        }
    }
}

// La venta quedó hecha: se vacía el pedido, se muestran las comandas y se imprimen.
private suspend fun emitir(
    app: RendaToPointApp,
    carrito: SnapshotStateMap<Producto, Int>,
    avisoCupo: MutableState<String?>,
    vaciado: MutableState<Map<Producto, Int>?>,
    avisoStock: MutableState<String?>,
    sinImprimir: MutableState<String?>,
    emitidas: MutableState<List<Comanda>?>,
    comandas: List<Comanda>,
    avisos: List<String>,
) {
    carrito.clear()
    vaciado.value = null
    avisoCupo.value = null
    // Los avisos de stock de la venta.
    avisoStock.value = avisos.takeIf { it.isNotEmpty() }?.joinToString("\n")
    emitidas.value = comandas
    imprimirComandas(app, sinImprimir, comandas)
}

/** Chip de filtro: categorías, montos rápidos, opciones. */
@Composable
internal fun Filtro(texto: String, elegido: Boolean, onClick: () -> Unit) {
    Text(
        texto,
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (elegido) Paleta.violeta else Paleta.superficie2)
            .selectable(selected = elegido, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (elegido) Color.White else Paleta.texto,
        fontSize = 14.sp,
        fontWeight = if (elegido) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
    )
}

/** Producto en la grilla: foto, nombre, precio, cupo y cuántos hay en el pedido. */
@Composable
internal fun MosaicoDeProducto(
    producto: Producto,
    cantidad: Int,
    habilitado: Boolean,
    carritoConContenido: Boolean,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .padding(4.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (cantidad > 0) Paleta.violeta.copy(alpha = 0.35f) else Paleta.superficie)
            .selectable(selected = cantidad > 0, enabled = habilitado, onClick = onClick)
            .padding(10.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Con pedido en curso la foto se achica, para que entren más productos.
            FotoDeProducto(producto.imagen, Modifier.fillMaxWidth().height(if (carritoConContenido) 56.dp else 88.dp))
            Text(
                producto.nombre, color = Paleta.texto, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            PreciosDeProducto(producto)
        }
        if (cantidad > 0) {
            Text(
                "$cantidad",
                Modifier.align(Alignment.TopEnd).background(Paleta.violeta, CircleShape).padding(horizontal = 9.dp, vertical = 2.dp),
                color = Color.White, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Producto en la lista de búsqueda. */
@Composable
internal fun RenglonDeProducto(producto: Producto, cantidad: Int, habilitado: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .padding(vertical = 3.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (cantidad > 0) Paleta.violeta.copy(alpha = 0.35f) else Paleta.superficie)
            .selectable(selected = cantidad > 0, enabled = habilitado, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        FotoDeProducto(producto.imagen, Modifier.size(44.dp))
        Column(Modifier.weight(1f)) {
            Text(producto.nombre, color = Paleta.texto, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            PreciosDeProducto(producto)
        }
        if (cantidad > 0) Text("×$cantidad", color = Paleta.violetaClaro, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

// El precio y lo que queda del cupo.
@Composable
private fun PreciosDeProducto(p: Producto) {
    Text(precio(p.precio), color = Paleta.apagado, fontSize = 14.sp)
    Cupo.etiqueta(p)?.let { Text(it, color = Paleta.aviso, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
}

// La foto chica (la misma que el catálogo precarga) por el ImageLoader de Coil; sin foto, nada.
@Composable
private fun FotoDeProducto(url: String?, modifier: Modifier) {
    if (url == null) return
    val context = LocalContext.current
    val foto by produceState<ImageBitmap?>(null, url) {
        value = Coil.imageLoader(context)
            .execute(ImageRequest.Builder(context).data(fotoChica(url)).allowHardware(false).build())
            .drawable?.toBitmap()?.asImageBitmap()
    }
    foto?.let { Image(it, null, modifier.clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop) }
}
