/*
 * Stand-in for the venue's staff server that data/Api.kt talks to: a JDK HTTP server on 127.0.0.1
 * that hands every /api/staff call to Estado (state in memory, seeded from semilla.json), and also
 * serves the QR payer's side (POST /pagador/qr/{orderId}), the app update route and its APK, and
 * the small product photo that fotoChica asks for. Start it with ServidorDelLocal.arrancar(puerto)
 * or `java … stubs.servidor.ServidorDelLocal <puerto>`.
 */
package stubs.servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

class ServidorDelLocal private constructor(private val http: HttpServer) {
    val puerto: Int = http.address.port
    val api = "http://127.0.0.1:$puerto/api"
    val web = "http://127.0.0.1:$puerto"

    /** Mientras es true, las llamadas de la app se cortan sin respuesta, como sin wifi (el pagador sigue andando). */
    @Volatile var sinRed = false

    private class Version(val codigo: Int, val nombre: String, val minimo: Int, val notas: String, val apk: ByteArray?)

    private var estado = sembrar()
    private var version: Version? = null

    init {
        http.createContext("/") { ex ->
            try { atender(ex) } catch (e: Exception) { responder(ex, 500, obj("message" to e.toString())) } finally { ex.close() }
        }
        http.start()
    }

    private fun sembrar() = Estado(
        Json.parseToJsonElement(File(System.getProperty("rendato.semilla", "stubs/servidor/semilla.json")).readText()).jsonObject,
        web,
    )

    /** Vuelve todo a la semilla: sesiones, ventas, cobros y versión publicada. */
    fun reiniciar() = synchronized(this) { estado = sembrar(); version = null }

    fun parar() = http.stop(0)

    /** Paga una orden de QR abierta, como lo haría el cliente desde su billetera. */
    fun pagarQr(orderId: String) {
        val r = synchronized(this) { estado.pagar(orderId) }
        check(r.codigo == 200) { r.cuerpo.s("message").orEmpty() }
    }

    /** La versión nueva que ofrece la ruta de actualización; [apk] null = la descarga da 404. */
    fun publicarVersion(codigo: Int, nombre: String, minimo: Int, notas: String, apk: ByteArray?) =
        synchronized(this) { version = Version(codigo, nombre, minimo, notas, apk) }

    /** Los registros que la app subió (POST /staff/point/logs), cada uno con su staff y serial. */
    fun registros(): List<JsonObject> = synchronized(this) { estado.registros.toList() }

    private fun atender(ex: HttpExchange) {
        val ruta = ex.requestURI.path
        val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        if (ruta.startsWith("/pagador/qr/")) {
            val r = synchronized(this) { estado.pagar(ruta.removePrefix("/pagador/qr/")) }
            return responder(ex, r.codigo, r.cuerpo)
        }
        // Sin red: se cierra la conexión sin contestar.
        if (sinRed) return
        val v = version
        when {
            ruta == "/api/app/version" -> responder(ex, 200, obj("data" to v?.let {
                obj("version_code" to it.codigo, "version_name" to it.nombre, "min_version_code" to it.minimo,
                    "notes" to it.notas, "apk_url" to "$api/app/version/${it.codigo}/apk")
            }))
            ruta.startsWith("/api/app/version/") -> {
                val apk = v?.takeIf { ruta == "/api/app/version/${it.codigo}/apk" }?.apk
                if (apk == null) responder(ex, 404, obj("message" to "No hay APK para esa versión."))
                else enviar(ex, 200, "application/vnd.android.package-archive", apk)
            }
            ruta == "/_next/image" ->
                if (synchronized(this) { estado.tieneFoto(q["url"]) }) enviar(ex, 200, "image/png", foto(q["url"].hashCode()))
                else responder(ex, 404, obj("message" to "No hay foto."))
            ruta.startsWith("/api/") -> {
                val texto = ex.requestBody.readBytes().decodeToString()
                val cuerpo = runCatching { Json.parseToJsonElement(texto) as JsonObject }.getOrDefault(JsonObject(emptyMap()))
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                val r = synchronized(this) {
                    estado.atender(ex.requestMethod, ruta.removePrefix("/api"), q, cuerpo, token, ex.requestHeaders.getFirst("X-Summary-Pin"))
                }
                responder(ex, r.codigo, r.cuerpo)
            }
            else -> responder(ex, 404, obj("message" to "No existe $ruta."))
        }
    }

    private fun responder(ex: HttpExchange, codigo: Int, cuerpo: JsonObject) =
        enviar(ex, codigo, "application/json; charset=utf-8", cuerpo.toString().toByteArray())

    private fun enviar(ex: HttpExchange, codigo: Int, tipo: String, datos: ByteArray) {
        ex.responseHeaders.set("Content-Type", tipo)
        ex.sendResponseHeaders(codigo, if (datos.isEmpty()) -1 else datos.size.toLong())
        ex.responseBody.write(datos)
    }

    /** Una foto chica de un color propio de cada producto. */
    private fun foto(semilla: Int): ByteArray {
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 96) for (y in 0 until 96) img.setRGB(x, y, if ((x / 24 + y / 24) % 2 == 0) semilla and 0xFFFFFF else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    companion object {
        fun arrancar(puerto: Int = 0): ServidorDelLocal =
            ServidorDelLocal(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0))

        @JvmStatic
        fun main(args: Array<String>) {
            val s = arrancar(args.getOrNull(0)?.toIntOrNull() ?: 0)
            println("Servidor del local: ${s.api} (pagar un QR: POST ${s.web}/pagador/qr/{orderId})")
        }
    }
}
