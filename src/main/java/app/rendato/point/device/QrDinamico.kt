/*
 * Runs one dynamic QR charge and shows it on screen. cobrar() creates an order through Api,
 * renders its QR and publishes a PedidoQr in a shared state flow. It then polls the order's status
 * until it is paid, ends, is cancelled or expires. Pantalla() collects the same flows and draws a
 * dialog while a request exists. Its Cancel button completes the request's deferred, which wakes
 * the polling loop. Clearing the flow in cobrar's finally block is what closes the screen.
 */
package app.rendato.point.device

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.rendato.point.data.Api
import app.rendato.point.data.ApiError
import app.rendato.point.data.OrdenQr
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Cobro por **QR dinámico** de Mercado Pago. Se crea una orden, se **muestra
 * el QR en la pantalla** de la app y se **espera el pago** consultando el
 * estado de la orden. Pagan con Mercado Pago, MODO o la app de su banco.
 *
 * El pedido en curso llega a la pantalla por un [MutableStateFlow]. Cuando el
 * cobro termina (pagado, cancelado o vencido) el pedido se limpia y la
 * pantalla se cierra sola.
 */
object QrDinamico {

    /** Pedido de pago en curso, para que la pantalla lo muestre. */
    private class PedidoQr(
        val qr: Bitmap,
        val monto: String,
        val comision: String?,
        val comisionRechazada: String?,
        /** Milisegundos absolutos en que la orden vence (los pide el contador). */
        val venceA: Long,
        /**
         * Se completa cuando la persona toca el botón Cancelar; así el
         * cobrar() deja de esperar.
         */
        val cancelar: CompletableDeferred<Unit>,
    )

    /**
     * Holds the single request in progress; null means no dialog is shown. A second cobrar()
     * running at the same time would overwrite it, and the first one to finish would clear it for
     * both.
     */
    private val pedidoQr = MutableStateFlow<PedidoQr?>(null)

    /** La última consulta del estado de la orden falló. */
    private val qrSinConexion = MutableStateFlow(false)

    /**
     * Genera el QR de la orden, lo muestra y espera el pago hasta que vence
     * o la persona cancela.
     */
    suspend fun cobrar(api: Api, referencia: String, equipo: String): ResultadoCobro {
        val orden = try {
            api.crearQr(referencia, equipo)
        } catch (e: ApiError) {
            // Only ApiError is turned into a result here; any other exception from crearQr
            // propagates out of cobrar.
            return ResultadoCobro.Error(e.message ?: "No se pudo generar el QR.")
        }

        // El bitmap del QR se genera fuera del hilo principal.
        val bitmap = withContext(Dispatchers.Default) { TicketImpreso.qrBitmap(orden.qrData, 720) }

        /**
         * Shared with the screen through PedidoQr; completing it is the only way the screen can
         * stop the wait.
         */
        val cancelar = CompletableDeferred<Unit>()
        /**
         * Absolute deadline in milliseconds: an order with venceEnSegundos = 300 gives now +
         * 300000, and the screen's countdown uses the same value.
         */
        val fin = System.currentTimeMillis() + orden.venceEnSegundos * 1000L
        /**
         * The screen is published only after the order and bitmap are ready, so it never shows a
         * half-built request.
         */
        pedidoQr.value = PedidoQr(
            qr = bitmap,
            monto = orden.monto,
            comision = orden.comision,
            comisionRechazada = orden.comisionRechazada,
            venceA = fin,
            cancelar = cancelar,
        )
        /**
         * The finally block covers every return and any exception, including coroutine
         * cancellation, so the dialog and the offline warning never outlive the charge.
         */
        try {
            // Se consulta el estado de la orden hasta que vence el plazo.
            while (System.currentTimeMillis() < fin) {
                val estado = consultarEstado(api, referencia, orden)
                // Reset on every poll, so a single successful read clears the warning shown on
                // screen.
                qrSinConexion.value = estado == null // null = no se pudo consultar
                when (estado) {
                    "pagado" -> return ResultadoCobro.AprobadoConQr(orden.id)
                    "terminado" -> return ResultadoCobro.Error("El QR se canceló o venció en Mercado Pago.")
                }
                // Duerme 2s o hasta que la persona pida cancelar, lo que antes ocurra.
                val fuePedido = withTimeoutOrNull(2_000) { cancelar.await() }
                // withTimeoutOrNull returns Unit when cancel was completed within the 2 s, and
                // null when the timeout won; any status other than "pagado" or "terminado" simply
                // keeps waiting.
                if (fuePedido != null) {
                    // Cancelaron: una última consulta antes de darlo por no
                    // cobrado. Sin respuesta legible queda sin confirmar.
                    val cierre = consultarEstado(api, referencia, orden)
                    // A payment that landed just before the tap still counts as approved.
                    if (cierre == "pagado") return ResultadoCobro.AprobadoConQr(orden.id)
                    // An unreadable status is reported as unconfirmed with the order id rather
                    // than as cancelled, because the customer may already have paid.
                    if (cierre == null) return ResultadoCobro.SinConfirmar(orden.id)
                    // Failure to cancel the remote order is ignored; the local result is Cancelado
                    // either way.
                    runCatching { api.cancelarQr(referencia, orden.id) }
                    return ResultadoCobro.Cancelado
                }
            }
            // El plazo se agotó: ultimo chequeo, el pago pudo entrar recien.
            // Mismo criterio: sin lectura legible no es "vencio", es silencio.
            val cierre = consultarEstado(api, referencia, orden)
            if (cierre == "pagado") return ResultadoCobro.AprobadoConQr(orden.id)
            if (cierre == null) return ResultadoCobro.SinConfirmar(orden.id)
            // Same as the cancel path: remote cancellation is attempted and its failure is
            // swallowed.
            runCatching { api.cancelarQr(referencia, orden.id) }
            return ResultadoCobro.Error("El QR venció sin que lo paguen.")
        } finally {
            // A null request makes Pantalla return before building the Dialog, so the screen
            // closes on its own.
            pedidoQr.value = null
            qrSinConexion.value = false
        }
    }

    // Estado de la orden, o null si la consulta falló.
    private suspend fun consultarEstado(api: Api, referencia: String, orden: OrdenQr): String? =
        runCatching { api.estadoQr(referencia, orden.id) }.getOrNull()

    // ---- Pantalla: lee el pedido y lo dibuja ----

    /** Pantalla del QR: QR grande + datos, y botón para cancelar. */
    @Composable
    fun Pantalla() {
        // Both flows are collected here, so clearing or replacing the request recomposes this
        // screen.
        val actual by pedidoQr.collectAsState()
        val sinConexion by qrSinConexion.collectAsState()
        val pedido = actual ?: return

        // Current time kept as state so that updating it each second recomposes the countdown.
        var ahora by remember { mutableLongStateOf(System.currentTimeMillis()) }
        // Keyed to the request, so a new order restarts the ticker, and it stops when the request
        // leaves composition.
        LaunchedEffect(pedido) {
            while (true) {
                ahora = System.currentTimeMillis()
                delay(1000)
            }
        }
        // Whole seconds left, never negative: 125400 ms remaining gives 125, shown below as 2:05;
        // after the deadline it stays at 0:00.
        val quedan = ((pedido.venceA - ahora) / 1000).coerceAtLeast(0L)

        // The dialog cannot be dismissed by back press or an outside tap, and onDismissRequest
        // does nothing, so only the Cancel button or the end of cobrar() closes it.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.White)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Escaneá para pagar",
                    color = Color.Black,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "$ ${pedido.monto}",
                    color = Color.Black,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Black,
                )
                Spacer(Modifier.height(16.dp))
                Image(
                    bitmap = pedido.qr.asImageBitmap(),
                    contentDescription = "QR de pago",
                    modifier = Modifier
                        .fillMaxWidth(0.9f)
                        .aspectRatio(1f),
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "Con Mercado Pago, MODO o la app de tu banco",
                    color = Color.DarkGray,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "Esperando el pago… vence en %d:%02d".format(
                        quedan / 60, quedan % 60
                    ),
                    color = Color.Gray,
                    fontSize = 14.sp,
                )
                // Shown while the last status query failed; payment may still be confirmed once a
                // later query succeeds.
                if (sinConexion) {
                    Text(
                        "Sin conexión. Si el cliente ya pagó, NO lo cobres de nuevo: el ticket sale cuando vuelve el wifi.",
                        color = Color(0xFFB91C1C),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                // A rejected commission takes precedence over a normal one in both the text and
                // its colour.
                Text(
                    when {
                        pedido.comisionRechazada != null ->
                            "Prueba · MP rechazó la comisión: ${pedido.comisionRechazada}"
                        pedido.comision != null ->
                            "Prueba · comisión RendaTo: $ ${pedido.comision}"
                        else -> "Prueba · sin comisión"
                    },
                    color = if (pedido.comisionRechazada != null) Color(0xFFB45309) else Color(0xFF15803D),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Spacer(Modifier.height(20.dp))
                // Completing the deferred only signals cobrar(); the dialog stays open until the
                // final query and remote cancellation finish. Later taps do nothing because the
                // deferred is already complete.
                OutlinedButton(
                    onClick = { pedido.cancelar.complete(Unit) },
                ) {
                    Text("Cancelar", fontSize = 16.sp)
                }
            }
        }
    }
}
