/*
 * Checks the server for a newer build of this flavour and hands it to the system installer.
 * buscar reads /app/version and publishes Disponible (mandatory when the installed code is below
 * the server's minimum) or AlDia; a failed check keeps the last state. actualizar downloads the APK
 * into cache/actualizaciones/, the folder res/xml/actualizaciones shares through the FileProvider,
 * publishing Bajando with its progress, and starts the install intent from the given Activity.
 */
package app.rendato.point.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import app.rendato.point.BuildConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class Actualizador(private val context: Context) {

    /** Una versión publicada: lo que se muestra y de dónde se baja. */
    data class Version(val nombre: String, val notas: String?, val codigo: Int, val apk: String)

    sealed interface Estado {
        data object AlDia : Estado
        /** [aviso] cuenta por qué falló la última descarga, si falló. */
        data class Disponible(val version: Version, val obligatoria: Boolean, val aviso: String? = null) : Estado
        /** [progreso] va de 0 a 1; null si el servidor no dice el tamaño. */
        data class Bajando(val version: Version, val obligatoria: Boolean, val progreso: Float?) : Estado
    }

    private val _estado = MutableStateFlow<Estado>(Estado.AlDia)
    val estado: StateFlow<Estado> = _estado.asStateFlow()

    /** Si la app se busca y se instala sola sus versiones nuevas. */
    val habilitado = BuildConfig.ACTUALIZA_SOLA

    private val http = OkHttpClient()

    // The routes do not require a session, so no token goes along.
    private fun pedido(url: String) = Request.Builder().url(url).build()

    /** Pregunta por la última versión de este sabor. Si no se puede saber, todo queda como estaba. */
    suspend fun buscar() {
        val url = "${BuildConfig.API_BASE_URL}/app/version?flavor=${BuildConfig.FLAVOR}"
        val respuesta = runCatching {
            withContext(Dispatchers.IO) {
                http.newCall(pedido(url)).execute().use {
                    check(it.isSuccessful)
                    Json.parseToJsonElement(it.body!!.string()).comoObjeto()!!
                }
            }
        }.getOrElse { return }
        // {"data": null} means nothing is published, the same as having the newest.
        val datos = respuesta.obj("data")
        val codigo = datos?.numero("version_code")?.toInt()
        if (datos == null || codigo == null || codigo <= BuildConfig.VERSION_CODE) {
            _estado.value = Estado.AlDia
            return
        }
        val version = Version(
            datos.texto("version_name") ?: "$codigo",
            datos.texto("notes")?.takeIf { it.isNotBlank() },
            codigo,
            datos.texto("apk_url").orEmpty(),
        )
        val minimo = datos.numero("min_version_code")?.toInt() ?: 0
        _estado.value = Estado.Disponible(version, BuildConfig.VERSION_CODE < minimo)
    }

    /** Baja la versión disponible y se la pasa al instalador de Android. */
    suspend fun actualizar(activity: Activity) {
        val disponible = _estado.value as? Estado.Disponible ?: return
        val (version, obligatoria) = disponible
        _estado.value = Estado.Bajando(version, obligatoria, null)
        val apk = File(File(context.cacheDir, "actualizaciones").apply { mkdirs() }, "rendato-point-${version.codigo}.apk")
        val bajado = runCatching {
            withContext(Dispatchers.IO) {
                http.newCall(pedido(version.apk)).execute().use { resp ->
                    check(resp.isSuccessful)
                    val cuerpo = resp.body!!
                    val total = cuerpo.contentLength()
                    cuerpo.byteStream().use { entrada ->
                        apk.outputStream().use { salida ->
                            val buf = ByteArray(64 * 1024)
                            var leidos = 0L
                            while (true) {
                                val n = entrada.read(buf)
                                if (n < 0) break
                                salida.write(buf, 0, n)
                                leidos += n
                                // Without a Content-Length the progress stays unknown (null).
                                _estado.value = Estado.Bajando(
                                    version, obligatoria, if (total > 0) leidos.toFloat() / total else null,
                                )
                            }
                        }
                    }
                }
            }
        }.isSuccess
        if (!bajado) {
            _estado.value = Estado.Disponible(
                version, obligatoria, "No se pudo bajar la actualización. Revisá el wifi y probá de nuevo.",
            )
            return
        }
        // Back to Disponible: if the installer is dismissed, the button is there again.
        _estado.value = Estado.Disponible(version, obligatoria)
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.actualizaciones", apk)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }
}
