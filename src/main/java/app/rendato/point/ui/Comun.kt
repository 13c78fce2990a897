/*
 * Shared Compose pieces for the charging screens: tall buttons, a full-screen result, warnings,
 * confirmation dialogs, the row of payment buttons, a USB reader listener, the digital-charge
 * loader and a refund button. BotonesDeCobro builds one BotonDeCobro per available payment method
 * and sends every tap through elegirMedio, which first slides the row closed and then calls
 * onCobrar. The row's slide offset is a single Animatable shared by the drag gesture, the hidden
 * Cancelar button and the payment buttons. DevolverAlCliente combines Aviso and BotonGrande around
 * one network call. EscucharLector keeps a listener registered with LectorUsb only while it stays
 * in composition.
 */
package app.rendato.point.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.rendato.point.RendaToPointApp
import app.rendato.point.data.ApiError
import app.rendato.point.data.CobroDigital
import app.rendato.point.data.CobroPendiente
import app.rendato.point.device.LectorUsb
import app.rendato.point.device.MedioDeCobro
import app.rendato.point.device.TipoDeTarjeta
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// ── bloques reutilizables ───────────────────────────────────────────────────
//
// Botones altos y a todo el ancho, armados con Box/Column/Row y modificadores.

/**
 * Pide al server la conexión de cobro digital (QR). Mientras carga, o si falla,
 * devuelve un CobroDigital deshabilitado (con el mensaje del error si lo hubo).
 */
@Composable
internal fun rememberCobroDigital(app: RendaToPointApp): CobroDigital {
    // Starts as a disabled CobroDigital, so callers see a disabled connection until the request
    // returns; remember keeps the value across recompositions.
    var conexion by remember { mutableStateOf(CobroDigital(false)) }
    // Keyed on Unit, so the request runs once when this enters composition and not again when app
    // changes. An ApiError becomes a disabled CobroDigital that carries the error message.
    LaunchedEffect(Unit) {
        conexion = try {
            app.api.conexionQr()
        } catch (err: ApiError) {
            CobroDigital(false, err.message)
        }
    }
    // Callers read the state's current value, so they recompose when the request finishes and
    // replaces it.
    return conexion
}

/** Botón que devuelve al cliente el monto de un cobro pendiente. */
@Composable
internal fun DevolverAlCliente(app: RendaToPointApp, cobro: CobroPendiente, onListo: (String) -> Unit) {
    // Clave de idempotencia: una nueva por cada cobro.
    val scope = rememberCoroutineScope()
    // Keyed on cobro.uuid: a retry after a failure sends the same key for the same cobro, and a
    // different cobro gets a fresh key.
    val keyDev = remember(cobro.uuid) { UUID.randomUUID().toString() }
    // enviando disables the button while the request is in flight; falla holds the message shown
    // above the button.
    var enviando by remember { mutableStateOf(false) }
    var falla by remember { mutableStateOf<String?>(null) }
    // A monto that does not parse shows as 0.0 in the label, e.g. "abc" gives precio(0.0).
    val montoBruto = cobro.monto.toDoubleOrNull() ?: 0.0

    // The warning appears only while falla is non-null; each new tap clears it before sending.
    falla?.let { Aviso(it) }
    BotonGrande(
        texto = if (enviando) "Devolviendo…" else "Devolver ${precio(montoBruto)} al cliente",
        habilitado = !enviando,
        color = Paleta.peligro,
        onClick = {
            enviando = true; falla = null
            scope.launch {
                // On success enviando stays true, so the button stays disabled showing
                // "Devolviendo…" until onListo moves the screen on.
                try {
                    app.api.devolverCobro(cobro.uuid, keyDev)
                    // Recomputes the same amount as montoBruto, with the same 0.0 fallback.
                    onListo("Devuelto: ${precio(cobro.monto.toDoubleOrNull() ?: 0.0)} al cliente y fuera del minuto cero.")
                } catch (err: ApiError) {
                    // Resetting enviando re-enables the button, and a retry reuses keyDev for this
                    // cobro.
                    falla = err.message; enviando = false
                } catch (err: Exception) {
                    // Any other exception shows a fixed message and also allows a retry.
                    falla = "No se pudo devolver."; enviando = false
                }
            }
        },
    )
}

/**
 * Dialog with one full-width button per card type. confirmButton is empty because choosing a type
 * is the confirmation. Dismissing outside and the Cancelar button both call onCancelar. With an
 * empty tipos list, only the question and Cancelar appear.
 */
@Composable
internal fun ElegirTarjeta(
    monto: Double,
    tipos: List<TipoDeTarjeta>,
    onElegir: (TipoDeTarjeta) -> Unit,
    onCancelar: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onCancelar,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onCancelar) { Text("Cancelar") } },
        title = {
            Text("Tarjeta · ${precio(monto)}", color = Paleta.texto, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("¿Con qué tarjeta paga?", color = Paleta.apagado)
                // Buttons are listed in the order of tipos, and each one passes its own
                // TipoDeTarjeta to onElegir.
                tipos.forEach { t ->
                    BotonGrande(
                        texto = t.nombre,
                        color = Paleta.violeta,
                        onClick = { onElegir(t) },
                    )
                }
            }
        },
        containerColor = Paleta.superficie,
    )
}

/**
 * The caller's modifier comes first in the chain, then full width and a fixed 64dp height. White
 * text is centered, and a long label wraps at a line height of 1.15em.
 */
@Composable
internal fun BotonGrande(
    texto: String,
    modifier: Modifier = Modifier,
    habilitado: Boolean = true,
    color: Color = Paleta.violeta,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(64.dp),
        enabled = habilitado,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
    ) {
        Text(texto, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 1.15.em)
    }
}

/**
 * Outlined companion to BotonGrande: 56dp high instead of 64dp, with the same corner radius.
 */
@Composable
internal fun BotonSecundario(texto: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(56.dp),
        shape = RoundedCornerShape(18.dp),
    ) { Text(texto, color = Paleta.texto, fontSize = 17.sp) }
}

// ── overlays de pantalla completa ───────────────────────────────────────────

/**
 * Resultado a pantalla completa: título grande, líneas, datos en pares y, al pie,
 * las acciones. El fondo es verde o rojo según [ok], salvo que se pase otro color.
 */
@Composable
internal fun Veredicto(
    ok: Boolean,
    titulo: String,
    lineas: List<String> = emptyList(),
    detalle: String? = null,
    color: Color = if (ok) Paleta.exito else Paleta.peligro,
    datos: List<Pair<String, String>> = emptyList(),
    acciones: @Composable () -> Unit,
) {
    // Fills the whole screen with color, and padding keeps content 24dp from the edges. Content is
    // centered, and the Column scrolls so long lines or many datos are not clipped.
    Box(
        modifier = Modifier.fillMaxSize().background(color).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Order from top to bottom: title, lines, data panel, detail, a 16dp gap, then the
        // actions.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                titulo, color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center, lineHeight = 1.05.em,
            )
            lineas.forEach { linea ->
                Text(
                    linea, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center, lineHeight = 1.15.em,
                )
            }
            // The data panel is drawn only when there are pairs; its translucent black background
            // darkens whatever verdict color is behind it.
            if (datos.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.18f), RoundedCornerShape(14.dp))
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    datos.forEach { (etiqueta, valor) ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text(etiqueta, color = Color.White.copy(alpha = 0.8f), fontSize = 16.sp)
                            // The value takes the remaining width through weight and aligns to the
                            // end, so the label keeps its natural width and a long value wraps on
                            // the right.
                            Text(
                                valor, Modifier.weight(1f), color = Color.White, fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End,
                            )
                        }
                    }
                }
            }
            // A null or blank detail, such as "  ", is skipped entirely.
            if (!detalle.isNullOrBlank()) {
                Text(detalle, color = Color.White.copy(alpha = 0.9f), fontSize = 18.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(16.dp))
            // The actions sit inside the scrolling Column, so they stay reachable when the content
            // is taller than the screen.
            acciones()
        }
    }
}

/**
 * Full-width message on the color at 85% opacity; the default is the danger color, as used for
 * errors in DevolverAlCliente.
 */
@Composable
internal fun Aviso(texto: String, color: Color = Paleta.peligro) {
    Text(
        texto,
        Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.85f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        color = Color.White,
        fontSize = 15.sp,
    )
}

/** Escucha el lector USB mientras esté en pantalla; siempre llama a la última [alLeer]. */
@Composable
internal fun EscucharLector(alLeer: (String) -> Unit) {
    // Wrapping alLeer lets the listener registered once call the newest lambda without registering
    // again on each recomposition.
    val alLeerActual by rememberUpdatedState(alLeer)
    // Keyed on Unit: it registers when first composed and unregisters in onDispose when it leaves.
    DisposableEffect(Unit) {
        // The same oyente instance is passed to escuchar and to soltar.
        val oyente: (String) -> Unit = { alLeerActual(it) }
        LectorUsb.escuchar(oyente)
        onDispose { LectorUsb.soltar(oyente) }
    }
}

@Composable
internal fun LectorConectado(texto: String) {
    // Draws nothing when LectorUsb.conectado is false at composition time.
    if (!LectorUsb.conectado) return
    Text(
        "● $texto",
        Modifier.fillMaxWidth(),
        color = Paleta.exito,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

/**
 * Fila de botones de cobro (QR, tarjeta u otro posnet, efectivo). Si hay [alCancelar],
 * la fila se puede tirar hacia la izquierda para revelar el botón Cancelar.
 */
@Composable
internal fun BotonesDeCobro(
    conQr: Boolean,
    conTarjeta: Boolean,
    tarjetaLista: Boolean = true,
    montoConTarjeta: Double,
    montoEfectivo: Double,
    habilitado: Boolean,
    procesando: MedioDeCobro?,
    alCancelar: (() -> Unit)? = null,
    /** Oculta el rótulo y usa botones más bajos. */
    compacto: Boolean = false,
    onCobrar: (MedioDeCobro) -> Unit,
) {
    // Tirando la fila hacia la izquierda se revela, detrás, el botón Cancelar.
    val scope = rememberCoroutineScope()
    // Width of the area revealed behind the row. Cancelar is 8dp narrower (104dp), which leaves a
    // gap. For example, at density 2.0 this gives anchoPx = 224.
    val anchoAccion = 112.dp
    val anchoPx = with(LocalDensity.current) { anchoAccion.toPx() }
    // Always kept within [-anchoPx, 0f] by the drag handler's coerceIn.
    val corrido = remember { Animatable(0f) } // 0f = fila en su lugar; -anchoPx = Cancelar a la vista

    // Animates the row back to 0f in its own coroutine; it is used by both Cancelar and the
    // payment buttons.
    val cerrar = { scope.launch { corrido.animateTo(0f) } }

    // Más bajos en modo compacto.
    val altoBoton = if (compacto) 60.dp else 76.dp

    // Any payment choice first hides a revealed Cancelar, then reports the method.
    val elegirMedio: (MedioDeCobro) -> Unit = { medio -> cerrar(); onCobrar(medio) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The "Cobrar con" label is dropped in compact mode, along with the button height changing
        // from 76dp to 60dp.
        if (!compacto) Text("Cobrar con", color = Paleta.apagado, fontSize = 13.sp)

        // Cancelar is drawn first and the row on top of it. The row is opaque (Paleta.noche) and
        // shifted by corrido, so Cancelar shows only once the row slides left. Drags snap the
        // offset and clamp it to the allowed range. On release, the row opens if it is past half
        // or flung left faster than 800 px/s, and otherwise closes. With anchoPx 224: releasing at
        // -130 opens (below -112); -50 at -900 px/s opens; -50 at -300 px/s closes.
        Box(modifier = Modifier.fillMaxWidth()) {
            // Without alCancelar there is no Cancelar button and no draggable modifier, so the row
            // cannot slide.
            if (alCancelar != null) {
                // Detrás de la fila, anclado a la derecha.
                Box(Modifier.matchParentSize(), contentAlignment = Alignment.CenterEnd) {
                    // matchParentSize plus fillMaxHeight make Cancelar as tall as the row; it
                    // follows habilitado like the payment buttons.
                    Button(
                        onClick = { cerrar(); alCancelar() },
                        modifier = Modifier.width(anchoAccion - 8.dp).fillMaxHeight(),
                        enabled = habilitado,
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Paleta.regalo, contentColor = Paleta.sobreRegalo),
                        contentPadding = PaddingValues(4.dp),
                    ) { Text("Cancelar", fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 2) }
                }
            }
            // La fila que se corre; su fondo tapa al Cancelar mientras está cerrada.
            Row(
                modifier = Modifier
                    .offset { IntOffset(corrido.value.roundToInt(), 0) }
                    .background(Paleta.noche)
                    .then(
                        if (alCancelar != null) Modifier.draggable(
                            state = rememberDraggableState { delta ->
                                scope.launch { corrido.snapTo((corrido.value + delta).coerceIn(-anchoPx, 0f)) }
                            },
                            orientation = Orientation.Horizontal,
                            enabled = habilitado,
                            onDragStopped = { velocidad ->
                                // Abre si pasó la mitad o si se soltó con un tirón rápido hacia la izquierda.
                                val abrir = corrido.value < -anchoPx / 2 || velocidad < -800f
                                corrido.animateTo(if (abrir) -anchoPx else 0f)
                            },
                        ) else Modifier,
                    )
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
            // QR is charged at montoConTarjeta. The row's IntrinsicSize.Min height makes every
            // fillMaxHeight button as tall as the tallest one.
            if (conQr) BotonDeCobro(
                medio = MedioDeCobro.QR, nombre = "QR", monto = montoConTarjeta, nota = null,
                color = Paleta.violeta,
                habilitado = habilitado, procesando = procesando, altoBoton = altoBoton, onCobrar = elegirMedio,
            )
            // Three cases: conTarjeta with tarjetaLista shows Tarjeta at montoConTarjeta;
            // conTarjeta without tarjetaLista shows no card button at all; without conTarjeta it
            // shows the other-posnet button at montoEfectivo.
            if (conTarjeta) {
                if (tarjetaLista) {
                    BotonDeCobro(
                        medio = MedioDeCobro.TARJETA, nombre = "Tarjeta", monto = montoConTarjeta, nota = null,
                        color = Paleta.violeta,
                        habilitado = habilitado, procesando = procesando, altoBoton = altoBoton, onCobrar = elegirMedio,
                    )
                }
            } else {
                // "Otro posnet": se cobra con tarjeta en el posnet del local; la app no habla con ese posnet.
                BotonDeCobro(
                    medio = MedioDeCobro.OTRO_POSNET, nombre = "Tarjeta", monto = montoEfectivo,
                    nota = "otro posnet", color = Paleta.superficie2,
                    habilitado = habilitado, procesando = procesando, altoBoton = altoBoton, onCobrar = elegirMedio,
                )
            }
            // Cash is always offered, at montoEfectivo.
            BotonDeCobro(
                medio = MedioDeCobro.EFECTIVO, nombre = "Efectivo", monto = montoEfectivo, nota = null,
                color = Paleta.superficie2,
                habilitado = habilitado, procesando = procesando, altoBoton = altoBoton, onCobrar = elegirMedio,
            )
            }
        }

        // Shown under the row whenever any method is processing, while that method's own button
        // shows "…" instead of its amount.
        if (procesando != null) {
            Text("Procesando…", Modifier.fillMaxWidth(), color = Paleta.apagado, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Declared on RowScope so weight(1f) is available: the buttons present split the row width
 * equally. heightIn sets the minimum height, and fillMaxHeight stretches the button to the row's
 * intrinsic height.
 */
@Composable
private fun RowScope.BotonDeCobro(
    medio: MedioDeCobro,
    nombre: String,
    monto: Double,
    nota: String?,
    color: Color,
    habilitado: Boolean,
    procesando: MedioDeCobro?,
    altoBoton: Dp,
    onCobrar: (MedioDeCobro) -> Unit,
) {
    Button(
        onClick = { onCobrar(medio) },
        modifier = Modifier.weight(1f).fillMaxHeight().heightIn(min = altoBoton),
        enabled = habilitado,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(nombre, fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1)
            // Only the button whose medio equals procesando swaps its amount for "…"; the others
            // keep showing their price.
            Text(
                if (procesando == medio) "…" else precioCorto(monto),
                fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1,
            )
            // The third line appears only when a note is given, as with "otro posnet".
            if (nota != null) {
                Text(nota, fontSize = 11.sp, color = Color.White.copy(alpha = 0.75f), maxLines = 1)
            }
        }
    }
}

/** Confirma un cobro hecho con tarjeta en el posnet del local; la app no habla con ese posnet. */
@Composable
internal fun ConfirmarOtroPosnet(
    monto: Double,
    onConfirmar: () -> Unit,
    onCancelar: () -> Unit,
) {
    // Dismissing outside the dialog or tapping Cancelar both call onCancelar; only "Ya se cobró"
    // calls onConfirmar.
    AlertDialog(
        onDismissRequest = onCancelar,
        confirmButton = {
            Button(
                onClick = onConfirmar,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Paleta.exito, contentColor = Color.White),
            ) { Text("Ya se cobró", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onCancelar) { Text("Cancelar") } },
        title = { Text("Pasá la tarjeta por el otro posnet", color = Paleta.texto, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The amount is the largest element, so the operator can key it into the other
                // posnet.
                Text(precio(monto), color = Paleta.texto, fontSize = 34.sp, fontWeight = FontWeight.Black)
                Text(
                    "Pasá la tarjeta en el posnet del local por este monto. Cuando salga aprobado, " +
                        "tocá Ya se cobró: se registra la venta con tarjeta y sale el ticket.",
                    color = Paleta.apagado, fontSize = 15.sp,
                )
            }
        },
        containerColor = Paleta.superficie,
    )
}

/** Confirma que se recibió el efectivo antes de registrar la venta. */
@Composable
internal fun ConfirmarEfectivo(
    monto: Double,
    que: String,
    onConfirmar: () -> Unit,
    onCancelar: () -> Unit,
) {
    // Same layout as ConfirmarOtroPosnet, plus que, which describes what is being charged, under
    // the amount. Only "Ya se cobró" calls onConfirmar.
    AlertDialog(
        onDismissRequest = onCancelar,
        confirmButton = {
            Button(
                onClick = onConfirmar,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Paleta.exito, contentColor = Color.White),
            ) { Text("Ya se cobró", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onCancelar) { Text("Cancelar") } },
        title = { Text("Cobrar en efectivo", color = Paleta.texto, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(precio(monto), color = Paleta.texto, fontSize = 34.sp, fontWeight = FontWeight.Black)
                Text(que, color = Paleta.texto, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Recibí el efectivo y tocá Ya se cobró: se registra la venta y sale el ticket. " +
                        "Si todavía no te pagó, tocá Cancelar: no se registra nada.",
                    color = Paleta.apagado, fontSize = 15.sp,
                )
            }
        },
        containerColor = Paleta.superficie,
    )
}

/**
 * Label on the left in a muted color and value on the right; SpaceBetween pushes them to opposite
 * edges of the full width.
 */
@Composable
internal fun FilaDato(etiqueta: String, valor: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(etiqueta, color = Paleta.apagado, fontSize = 15.sp)
        Text(valor, color = Paleta.texto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
