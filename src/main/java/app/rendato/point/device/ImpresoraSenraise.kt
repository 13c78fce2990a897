/*
 * Prints through a print service that another installed package provides, reached over a bound
 * service connection. conectar binds with the application context, and the ServiceConnection
 * callbacks keep servicio set or cleared. imprimir runs on the IO dispatcher, reconnects and waits
 * if servicio is null, then sends the bitmap in horizontal strips between beginWork and endWork.
 * It returns null when printing works and a message for the cashier when it fails.
 */
package app.rendato.point.device

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import recieptservice.com.recieptservice.PrinterInterface

/**
 * Manejo de la impresora térmica integrada de los equipos Senraise, a través
 * del servicio de impresión que trae el equipo.
 *
 * Se conecta por [bindService] y le manda el ticket ya renderizado a imagen.
 */
object ImpresoraSenraise {

    /** Altura máxima en px de cada franja que se manda a imprimir. */
    private const val FRANJA = 200

    private const val TAG = "ImpresoraSenraise"
    private const val PAQUETE = "recieptservice.com.recieptservice"
    private const val SERVICIO = "$PAQUETE.service.PrinterService"

    @Volatile
    private var servicio: PrinterInterface? = null
    /**
     * conectar sets this field, so conectar must run before imprimir or onBindingDied, or reading
     * it throws UninitializedPropertyAccessException.
     */
    private lateinit var contexto: Context

    private val conexion = object : ServiceConnection {
        override fun onServiceConnected(nombre: ComponentName?, servicioBinder: IBinder?) {
            servicio = PrinterInterface.Stub.asInterface(servicioBinder)
        }
        override fun onServiceDisconnected(nombre: ComponentName?) { servicio = null }

        // Si la conexión muere, se vuelve a conectar.
        override fun onBindingDied(nombre: ComponentName?) {
            servicio = null
            // This binds again on the same application context.
            conectar(contexto)
        }
    }

    /** Si el equipo trae el servicio de impresión integrado. */
    fun hay(context: Context): Boolean = try {
        // Only whether the package is installed matters here, and getPackageInfo throws
        // NameNotFoundException when it is absent.
        context.packageManager.getPackageInfo(PAQUETE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Se conecta al servicio de impresión. */
    fun conectar(context: Context) {
        // The singleton keeps the application context, not the caller's, so it does not hold on to
        // an Activity.
        contexto = context.applicationContext
        val enlace = contexto.bindService(
            Intent().setClassName(PAQUETE, SERVICIO), conexion, Context.BIND_AUTO_CREATE
        )
        if (!enlace) Log.w(TAG, "No se pudo conectar al servicio de impresión")
    }

    /**
     * Manda la imagen a la térmica integrada por tiras de [FRANJA] px.
     * Devuelve null si salió, o el mensaje para el cajero si no. Si no hay
     * servicio, se vuelve a conectar y lo espera un rato antes de rendirse.
     */
    suspend fun imprimir(imagen: Bitmap): String? = withContext(Dispatchers.IO) {
        if (servicio == null) {
            conectar(contexto)
            // Espera hasta 3 s a que el servicio se conecte.
            withTimeoutOrNull(3000) { while (servicio == null) delay(100) }
        }
        val iface = servicio ?: return@withContext "La impresora no responde. Probá de nuevo; si sigue, reiniciá el equipo."
        try {
            iface.beginWork()
            var empieza = 0
            while (empieza < imagen.height) {
                // For an image 450 px high, the strips are 200, 200 and 50 px, starting at rows 0,
                // 200 and 400.
                val alto = FRANJA.coerceAtMost(imagen.height - empieza)
                iface.printBitmap(Bitmap.createBitmap(imagen, 0, empieza, imagen.width, alto))
                empieza += alto
            }
            iface.nextLine(4)
            iface.endWork()
            null
        } catch (e: RemoteException) {
            Log.w(TAG, "printBitmap", e)
            // Clearing servicio makes the next imprimir call bind again before it prints.
            servicio = null   // la próxima vez se vuelve a conectar
            "La impresora no respondió. Revisá el papel y probá de nuevo."
        }
    }
}
