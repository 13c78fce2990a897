/*
 * Drives the device's receipt printer and camera code reader behind the PointDevice interface.
 * conectar must run first: it stores the Context and picks either the SENRAISE path or the iMin
 * system print service, whose callbacks keep the connection flag current. imprimir runs on the IO
 * dispatcher: it reconnects if needed, checks status, prints the bitmap and records a reason in
 * motivoSinImprimir on failure. escanear publishes a CompletableDeferred in a StateFlow, and the
 * Escaner composable, which must be in the composition, opens the reader once per request and
 * completes it with the scanned text.
 */
package app.rendato.point.device

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.imin.printer.INeoPrinterCallback
import com.imin.printer.InitPrinterCallback
import com.imin.printer.PrinterHelper
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Equipo iMin Swift 2 (o SENRAISE H10): impresora de tickets y lector de códigos por cámara.
 */
object SwiftDos : PointDevice {
    /** Estado de la impresora iMin cuando está lista para imprimir. */
    private const val LISTA = 0
    private const val TAG = "SwiftDos"

    override val equipo = "SWIFT01"
    override val nombre get() = if (senraise) "SENRAISE H10" else "iMin Swift 2"

    /** Motivo puntual de la última falla de impresión, para guiar al operador. */
    @Volatile override var motivoSinImprimir: String? = null

    /** Si el equipo es un SENRAISE, se imprime con ImpresoraSenraise. */
    @Volatile private var senraise = false

    /**
     * Set only by conectar, and read by imprimir and Escaner, so calling them before conectar
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var contexto: Context

    /** Conexión del servicio impresor del sistema. */
    @Volatile private var conectada = false

    fun conectar(context: Context) {
        contexto = context
        // When ImpresoraSenraise reports the device, the iMin service is never initialised and
        // conectada stays false, so imprimir takes the senraise branch instead.
        if (ImpresoraSenraise.hay(context)) {
            senraise = true
            ImpresoraSenraise.conectar(context)
            return
        }
        // Connection is asynchronous: conectada becomes true only when onConnected fires later,
        // which is why imprimir polls it.
        PrinterHelper.getInstance().initPrinterService(context, object : InitPrinterCallback {
            override fun onConnected() {
                conectada = true
            }

            override fun onDisconnected() {
                conectada = false
            }
        })
    }

    /**
     * Maps a printerStatus value to an operator message; an unlisted code such as 5 yields the
     * generic text with the code appended.
     */
    private fun motivo(estado: Int): String = when (estado) {
        0 -> "La impresora no confirmó el ticket."
        3 -> "La tapa de la impresora está abierta."
        7 -> "Falta papel."
        4 -> "La impresora está muy caliente: esperá un minuto."
        -1 -> "La impresora no responde. Probá de nuevo; si sigue, reiniciá el equipo."
        else -> "La impresora no está lista (código $estado)."
    }

    /** Pedido de escaneo pendiente; Escaner lo atiende abriendo el lector. */
    private val pedidoEscaneo = MutableStateFlow<CompletableDeferred<String?>?>(null)

    override suspend fun escanear(): String? {
        val espera = CompletableDeferred<String?>()
        // Overwrites any pending request, so a second concurrent call replaces the first in the
        // flow while the first keeps awaiting.
        pedidoEscaneo.value = espera
        return try {
            espera.await()
        } finally {
            // Clearing in finally, also on cancellation, makes Escaner see null and stop serving
            // this request.
            pedidoEscaneo.value = null
        }
    }

    @Composable
    fun Escaner() {
        val pedido by pedidoEscaneo.collectAsState()
        // Completes whichever request is current; a cancelled scan gives null contents, so
        // escanear returns null.
        val lanzador = rememberLauncherForActivityResult(ScanContract()) { resultado ->
            pedidoEscaneo.value?.complete(resultado.contents)
        }
        LaunchedEffect(pedido) {
            val espera = pedido ?: return@LaunchedEffect
            // Se lanza una sola vez por pedido.
            if (abiertaPara === espera) return@LaunchedEffect
            abiertaPara = espera
            lanzador.launch(
                ScanOptions()
                    .setPrompt("Apuntá al QR o al código del DNI")
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE, ScanOptions.PDF_417)
                    .addExtra("TRY_HARDER", true)
                    .setBeepEnabled(true)
                    .setOrientationLocked(true)
                    // Captura propia con botón de linterna.
                    .setCaptureActivity(CapturaConLinterna::class.java)
                    .setTorchEnabled(CapturaConLinterna.recordada(contexto)),
            )
        }
    }

    /**
     * Remembers the request the reader was already opened for, so recomposition or a repeated
     * emission of the same deferred does not open a second reader.
     */
    private var abiertaPara: CompletableDeferred<String?>? = null

    override suspend fun imprimir(imagen: Bitmap): Boolean = withContext(Dispatchers.IO) {
        if (senraise) {
            // A null reason from ImpresoraSenraise means success; any text is kept for the
            // operator.
            motivoSinImprimir = ImpresoraSenraise.imprimir(imagen)
            return@withContext motivoSinImprimir == null
        }
        val impresora = PrinterHelper.getInstance()

        // Si el servicio impresor del sistema se desconectó, se reconecta antes de imprimir.
        if (!conectada) {
            conectar(contexto)
            // Se espera hasta que llegue el callback de conexión, con un techo de 3 s.
            withTimeoutOrNull(3_000) { while (!conectada) delay(100) }
        }

        // Any status other than LISTA (0) aborts before the bitmap is sent.
        val estado = impresora.printerStatus
        if (estado != LISTA) {
            motivoSinImprimir = motivo(estado)
            return@withContext false
        }

        // Whichever callback fires first decides; later complete calls leave an already completed
        // deferred unchanged.
        val resultado = CompletableDeferred<Boolean>()
        impresora.printBitmap(
            imagen,
            object : INeoPrinterCallback() {
                override fun onPrintResult(code: Int, msg: String?) {
                    resultado.complete(code == 0)
                }

                override fun onRunResult(isSuccess: Boolean) {
                    resultado.complete(isSuccess)
                }

                override fun onReturnString(value: String?) {}

                override fun onRaiseException(code: Int, msg: String?) {
                    Log.w(TAG, "printBitmap: $code $msg")
                    // Sin esto el await esperaría hasta el timeout.
                    resultado.complete(false)
                }
            },
        )
        // Sin respuesta en 8 s, vale el estado de la impresora.
        val exito = withTimeoutOrNull(8_000) { resultado.await() }
            ?: (impresora.printerStatus == LISTA)
        // On timeout the elvis fallback counts the ticket as printed only if the printer reports
        // ready again.
        if (exito) {
            // Alimenta papel al pie del ticket.
            impresora.printAndFeedPaper(100)
            motivoSinImprimir = null
        } else {
            // Status is read again after printing so the reason reflects the current state, for
            // example 7 gives the out-of-paper message.
            motivoSinImprimir = motivo(impresora.printerStatus)
        }
        exito
    }
}
