/*
 * Keeps a bounded in-memory queue of log entries and uploads them in batches. info, aviso and
 * error go through anotar, which stamps each entry in UTC and appends it. arrancar stores the Api
 * and starts a loop that calls enviar every minute. Entries recorded before arrancar wait in the
 * queue.
 */
package app.rendato.point.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.collections.ArrayDeque
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Bitácora de la app: acciones, decisiones y errores. Se acumula en memoria
 * y se envía por lotes al backend. */
object Registro {

    private const val MAXIMO = 300   // tope del búfer en memoria (lo más reciente)

    /** Cantidad máxima de registros que se suben en cada envío. */
    private const val LOTE = 100

    /**
     * Shared by anotar and enviar; every access locks on this deque.
     */
    private val pendientes = ArrayDeque<Entrada>()
    @Volatile private var api: Api? = null

    /** Serial del TPV que acompaña cada envío. */
    @Volatile var serial: String? = null

    fun info(evento: String, vararg detalle: Pair<String, Any?>) = anotar("info", evento, detalle)
    fun aviso(evento: String, vararg detalle: Pair<String, Any?>) = anotar("warning", evento, detalle)
    fun error(evento: String, vararg detalle: Pair<String, Any?>) = anotar("error", evento, detalle)

    private val formato = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Event names are cut to 60 characters, and because pairs become a map, a repeated key keeps
     * its last value.
     */
    private fun anotar(nivel: String, evento: String, detalle: Array<out Pair<String, Any?>>) {
        // Se descartan los valores nulos y cada valor se recorta a 200 caracteres.
        val limpio = detalle.mapNotNull { (k, v) ->
            if (v == null) null else k to v.toString().take(200)
        }.toMap()
        synchronized(pendientes) {
            // SimpleDateFormat holds mutable state, so formatting is serialized on its own lock.
            val ahora = synchronized(formato) { formato.format(Date()) }
            pendientes.addLast(Entrada(ahora, nivel, evento.take(60), limpio))
            // With 300 queued, a new entry makes 301 and the oldest one is dropped.
            while (pendientes.size > MAXIMO) pendientes.removeFirst()
        }
    }

    /** Arranca el envío periódico cada 1 minuto (usa el [api] dado). Llamar una vez al iniciar. */
    fun arrancar(api: Api) {
        this.api = api
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            while (true) {
                // The wait comes before sending, so the first upload happens one minute after
                // start.
                delay(60_000)
                enviar()
            }
        }
    }

    /** Sube hasta LOTE registros. Si falla, los devuelve a la cola (sin duplicar). */
    private suspend fun enviar() {
        val a = api ?: return
        val lote = synchronized(pendientes) {
            val n = min(LOTE, pendientes.size)
            (0 until n).map { pendientes.removeFirst() }
        }
        if (lote.isEmpty()) return
        // An exception counts the same as a false result, so the batch is requeued.
        val ok = try {
            a.enviarRegistros(serial, lote.map { Triple(it.en, it.nivel, it.evento) to it.detalle })
        } catch (e: Exception) {
            false
        }
        if (!ok) synchronized(pendientes) {
            // Adding in reverse to the front restores the batch's original order ahead of newer
            // entries.
            for (e in lote.asReversed()) pendientes.addFirst(e)
            // Here the newest entries are dropped instead: 250 queued plus 100 returned trims the
            // last 50.
            while (pendientes.size > MAXIMO) pendientes.removeLast()
        }
    }

    private class Entrada(
        val en: String,
        val nivel: String,
        val evento: String,
        val detalle: Map<String, String>
    )
}
