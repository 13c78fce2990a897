/*
 * Keeps the product menu for the signed-in account as observable state, backed by a JSON file on
 * disk and refreshed from the API. cargar runs every step under one mutex. When the account
 * changes, it resets the state and reads that account's disk copy. It then skips the network if
 * the last load was under 20 seconds ago, unless forced. Otherwise it publishes the API response,
 * writes the file and queues thumbnail downloads. leer and guardar must keep the same field names.
 */
package app.rendato.point.data

import android.content.Context
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class Catalogo(private val context: Context, private val api: Api, private val sesion: Sesion) {

    /**
     * Null until a menu has been read for the current account; leer also gives null when the file
     * is missing, unparsable or saved for another email.
     */
    private val _productos = MutableStateFlow<List<Producto>?>(null)
    val productos: StateFlow<List<Producto>?> = _productos.asStateFlow()

    /**
     * True when the last API response had no evento; reset to false on an account switch.
     */
    private val _sinEvento = MutableStateFlow(false)
    val sinEvento: StateFlow<Boolean> = _sinEvento.asStateFlow()

    private val archivo = File(context.filesDir, "productos.json")          // caché local
    /**
     * Time in epoch millis of the last successful API load; 0 makes the next cargar always reach
     * the API.
     */
    private var actualizadoEn = 0L
    private var cachedEmail: String? = null
    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun cargar(forzar: Boolean = false): Unit = mutex.withLock {
        // With no session, it returns without changing any state.
        val email = sesion.actual.value?.email ?: return

        // La caché es por cuenta: si entró otra persona, no mostrar productos ajenos.
        if (email != cachedEmail) {
            cachedEmail = email; actualizadoEn = 0L; _sinEvento.value = false
            _productos.value = withContext(Dispatchers.IO) { leer(email) }
        }

        val ahora = System.currentTimeMillis()
        // Example: loaded at 100 000 and called again at 115 000 gives 15 000 < 20 000, so the
        // current list stays.
        if (!forzar && ahora - actualizadoEn < 20_000) return   // no martilla la API

        // If menu throws, the exception leaves cargar and actualizadoEn is not advanced, so the
        // next call tries again.
        val resp = api.menu()
        _productos.value = resp.productos
        _sinEvento.value = (resp.evento == null)
        actualizadoEn = System.currentTimeMillis()

        withContext(Dispatchers.IO) { guardar(email, resp.productos) }
        precargarFotos(resp.productos)
    }

    /** Descarga a disco, a baja resolución y en segundo plano, las fotos de la carta. Sin caché
     *  en memoria. */
    private fun precargarFotos(productos: List<Producto>) {
        // Removes duplicate URLs and caps each load at 120 requests.
        val chicas = productos.mapNotNull { it.imagen }.distinct().take(120)
        for (url in chicas) {
            Coil.imageLoader(context).enqueue(
                ImageRequest.Builder(context)
                    .data(fotoChica(url))
                    .memoryCachePolicy(CachePolicy.DISABLED)
                    .build()
            )
        }
    }

    private fun leer(email: String): List<Producto>? = runCatching {
        if (!archivo.exists()) return null
        val root = json.parseToJsonElement(archivo.readText()).comoObjeto() ?: return null
        // The file holds only the last account's menu, so a different email means nothing usable.
        if (root.texto("email") != email) return null
        root.lista("productos").map {
            Producto(
                id = it.numero("id")?.toLong() ?: 0,
                nombre = it.texto("nombre").orEmpty(),
                precio = it.numero("precio") ?: 0.0,
                precioEfectivo = it.numero("efectivo") ?: it.numero("precio") ?: 0.0,
                categoria = it.texto("categoria"),
                imagen = it.texto("imagen"),
            )
        }
    }.getOrNull()

    private fun guardar(email: String, productos: List<Producto>) {
        val payload = buildJsonObject {
            put("email", email)
            putJsonArray("productos") {
                for (p in productos) add(buildJsonObject {
                    put("id", p.id)
                    put("nombre", p.nombre)
                    put("precio", p.precio)
                    put("efectivo", p.precioEfectivo)
                    // JsonPrimitive accepts a null string and writes JSON null.
                    put("categoria", JsonPrimitive(p.categoria))
                    put("imagen", JsonPrimitive(p.imagen))
                })
            }
        }
        // A failed write is ignored; the in-memory menu is already updated.
        runCatching { archivo.writeText(payload.toString()) }
    }
}
