/*
 * Tracks charges whose approval by Mercado Pago is still unknown, and lets the operator resolve
 * them. cobroSinConfirmar builds the stored record. CobrosPorConfirmar shows the records of one
 * tipo from the shared app.sinConfirmar.lista, polls them, and offers a manual check and a
 * discard. Every check and discard runs under one Mutex held by the composable. Inside the lock,
 * the list is re-read before anything happens, and a record is removed before its ticket is
 * printed, so one charge cannot be handled twice.
 */
package app.rendato.point.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.rendato.point.RendaToPointApp
import app.rendato.point.data.CobroPendiente
import app.rendato.point.data.CobroSinConfirmar
import app.rendato.point.data.Confirmacion
import app.rendato.point.data.Verificacion
import app.rendato.point.data.verificarCobro

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The amount string is parsed to a Double, and unparseable text such as "abc" becomes 0.0. hora is
 * the current time formatted as HH:mm in the es-AR locale, for example "21:05".
 */
fun cobroSinConfirmar(
    cobro: CobroPendiente,
    orderId: String?,
    referenciaDelPago: String?,
    efectivo: Double,
    detalle: String,
    tipo: String,
) = CobroSinConfirmar(
    uuid = cobro.uuid,
    referencia = cobro.referencia,
    orderId = orderId,
    referenciaDelPago = referenciaDelPago,
    monto = cobro.monto.toDoubleOrNull() ?: 0.0,
    efectivo = efectivo,
    detalle = detalle,
    hora = SimpleDateFormat("HH:mm", Locale("es", "AR")).format(Date()),
    tipo = tipo,
)

/** Cobros de este tipo a los que todavía no se les confirmó si Mercado Pago los aprobó. */
@Composable
fun CobrosPorConfirmar(
    app: RendaToPointApp,
    tipo: String,
    onEmitido: suspend (CobroSinConfirmar, Confirmacion.Hecha) -> String?,
) {
    // Collecting the shared StateFlow recomposes this screen on every list change. The tipo filter
    // is then applied again on each recomposition.
    val todas by app.sinConfirmar.lista.collectAsState()
    val lista = todas.filter { it.tipo == tipo }
    // Coroutines launched here are cancelled when the composable leaves the composition, including
    // a check or discard that is still in progress.
    val scope = rememberCoroutineScope()
    // Una sola verificación a la vez: la del sondeo y una pedida a mano no pueden
    // correr juntas, o imprimirían dos tickets por el mismo cobro.
    val candado = remember { Mutex() }
    // Holds only the latest message and its color, so a new notification overwrites the one before
    // it. Null hides the message.
    var aviso by remember { mutableStateOf<Pair<String, Color>?>(null) }
    // uuid que se está verificando a mano; mientras tanto los botones quedan desactivados.
    var verificando by remember { mutableStateOf<String?>(null) }
    // Cobro cuyo diálogo de descarte está abierto.
    var descartar by remember { mutableStateOf<CobroSinConfirmar?>(null) }

    // Se vuelve a mirar cada pendiente de este tipo cada 8 segundos mientras quede alguno.
    LaunchedEffect(lista.map { it.uuid }) {
        // The loop reads the live list value rather than the lista snapshot, so a removal made
        // during a pass ends the loop right away. If the set of uuids changes, the keyed effect
        // restarts and cancels the pending delay.
        while (app.sinConfirmar.lista.value.any { it.tipo == tipo }) {
            app.sinConfirmar.lista.value.filter { it.tipo == tipo }.forEach { c ->
                verificar(candado, app, onEmitido, { aviso = it }, c, silencioso = true)
            }
            // With no records left for this tipo, the while condition fails and polling stops
            // until the list gains a record again.
            delay(8000)
        }
    }

    // Shows the message together with a button that clears it.
    aviso?.let { (msg, color) -> Aviso(msg, color); TextButton({ aviso = null }) { Text("Cerrar") } }

    lista.forEach { c ->
        Column(
            Modifier
                .fillMaxWidth()
                .background(Paleta.aviso.copy(alpha = 0.9f), RoundedCornerShape(12.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A non-null orderId marks a QR charge, and anything else is treated as a
            // card-terminal charge. The discard dialog uses the same rule.
            Text(
                if (c.orderId != null) "COBRO CON QR SIN CONFIRMAR" else "COBRO CON POSNET SIN CONFIRMAR",
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black,
            )
            // Blank parts are dropped before joining. An empty detalle gives "price · 21:05" with
            // no trailing separator.
            Text(
                listOf(precio(c.monto), c.hora, c.detalle).filter { it.isNotBlank() }.joinToString(" · "),
                color = Color.White, fontWeight = FontWeight.Bold,
            )
            Text(
                "No se pudo confirmar si el pago pasó (se cortó la conexión o Mercado Pago " +
                    "no respondió). Si el cliente pagó, NO lo cobres de nuevo: el ticket sale " +
                    "solo cuando Mercado Pago lo confirma.",
                color = Color.White, fontSize = 14.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = {
                        scope.launch {
                            // verificando disables every Verificar button in the list, not just
                            // this one. It can read "Verificando…" while the coroutine is still
                            // waiting for the polling loop to release the lock.
                            verificando = c.uuid
                            verificar(candado, app, onEmitido, { aviso = it }, c, silencioso = false)
                            verificando = null
                        }
                    },
                    enabled = verificando == null,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(Color.White, Paleta.noche),
                ) { Text(if (verificando == c.uuid) "Verificando…" else "Verificar ahora", fontWeight = FontWeight.Bold) }
                // Only opens the dialog. Nothing is cancelled or removed until the operator
                // confirms.
                TextButton(onClick = { descartar = c }) { Text("Cobré en efectivo") }
            }
        }
    }

    descartar?.let { c ->
        AlertDialog(
            onDismissRequest = { descartar = null },
            containerColor = Paleta.superficie,
            title = { Text("¿Descartar este cobro?") },
            text = {
                Text(
                    "Si el cliente tiene el comprobante, sí pagó: no lo descartes, esperá a que " +
                        "vuelva el wifi o tocá Verificar ahora. Si lo descartás, " +
                        "${if (c.orderId != null) "el QR se cancela." else "el cobro se cancela."}",
                    color = Paleta.apagado,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    descartar = null
                    scope.launch {
                        // Holding the lock around both the cancel call and the removal stops a
                        // poll from emitting a ticket for a charge that is being discarded at the
                        // same moment.
                        val fueAbierto = candado.withLock {
                            // Primero se intenta cancelar en Mercado Pago, y con esa
                            // respuesta se decide si se quita de la lista.
                            val abierto = if (c.orderId == null) {
                                // A thrown exception counts as false. A failed cancel call
                                // therefore still removes the charge from the list.
                                runCatching { app.api.cancelarCobro(c.uuid) }.getOrDefault(false)
                            } else {
                                // The result or failure of the QR cancel is discarded. A QR charge
                                // is always removed once the discard is confirmed.
                                runCatching { app.api.cancelarQr(c.referencia, c.orderId) }
                                false
                            }
                            // Se quita adentro del candado para no cruzarse con una
                            // verificación en curso.
                            if (!abierto) app.sinConfirmar.quitar(c.uuid)
                            // true means cancelarCobro reported the charge as still open. The
                            // record then stays in the list for a later check.
                            abierto
                        }
                        when {
                            // Mercado Pago ya tiene un pago aprobado: queda pendiente
                            // para verificarlo.
                            fueAbierto -> aviso = ("Mercado Pago ya tiene un pago aprobado de este cobro " +
                                "(${precio(c.monto)}): no se descartó. Tocá Verificar ahora.") to Paleta.aviso
                            // The cash reminder appears only when the charge was removed and some
                            // cash was taken. If neither case holds, no message is shown.
                            c.efectivo > 0 -> aviso = "Devolvé los ${precio(c.efectivo)} en efectivo." to Paleta.aviso
                        }
                    }
                }) { Text("Descartar") }
            },
            dismissButton = { TextButton({ descartar = null }) { Text("Mantener pendiente") } },
        )
    }
}

/**
 * Called by both the polling loop and the manual button. silencioso only decides whether a no-news
 * result is reported to the operator.
 */
private suspend fun verificar(
    candado: Mutex,
    app: RendaToPointApp,
    onEmitido: suspend (CobroSinConfirmar, Confirmacion.Hecha) -> String?,
    notificar: (Pair<String, Color>) -> Unit,
    c: CobroSinConfirmar,
    silencioso: Boolean,
) {
    // withLock is inline, so the return below leaves verificar itself, and the lock is still
    // released.
    candado.withLock {
        // Si no sigue en la lista es porque otra verificación lo resolvió mientras
        // esta esperaba el candado: no se puede emitir el ticket dos veces.
        if (app.sinConfirmar.lista.value.none { it.uuid == c.uuid }) return
        // Prefix shared by the messages below, for example "El cobro de $1.500 (21:05)".
        val ref = "El cobro de ${precio(c.monto)} (${c.hora})"
        // Each outcome is decided by verificarCobro. Emitido and Terminado both remove the record,
        // while SinNovedad leaves it in the list.
        when (val r = verificarCobro(app.api, c)) {
            is Verificacion.Emitido -> {
                // Primero se saca de la lista y recién después se intenta imprimir.
                app.sinConfirmar.quitar(c.uuid)
                // onEmitido returns null when the ticket printed. Otherwise it returns an error
                // text, which is placed into the warning about reprinting.
                notificar(
                    onEmitido(c, r.confirmacion)?.let {
                        "$ref se confirmó, pero no salió el ticket. $it Tocá Reimprimir el último." to Paleta.aviso
                    } ?: ("$ref se confirmó: salió su ticket." to Paleta.exito),
                )
            }
            is Verificacion.Terminado -> {
                // Terminado means the charge ended without a ticket.
                app.sinConfirmar.quitar(c.uuid)
                // For example, with 2000 in cash the message ends with a reminder to return that
                // amount. With no cash, nothing is appended.
                val devolucion = if (c.efectivo > 0) " Devolvé los ${precio(c.efectivo)} en efectivo." else ""
                notificar("$ref: ${r.mensaje}$devolucion" to Paleta.aviso)
            }
            // Todavía no pasó nada: solo se avisa si la verificación se pidió a mano.
            is Verificacion.SinNovedad -> if (!silencioso) notificar(r.mensaje to Paleta.aviso)
        }
    }
}
