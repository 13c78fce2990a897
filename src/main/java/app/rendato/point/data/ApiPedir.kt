/*
 * Runs one HTTP call on the IO dispatcher as an extension of Api, using its base URL, http client,
 * json parser and session. OkHttp's header() replaces an earlier value with the same name, so
 * headers from extra can override the fixed ones, Authorization included.
 */
package app.rendato.point.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Arma el pedido con los headers de sesión, lo manda, parsea la respuesta a
 * JSON y traduce un 401 a sesión cerrada.
 */
internal suspend fun Api.pedir(
    metodo: String,
    cuerpo: JsonObject?,
    ruta: String,
    extra: Map<String, String>,
): Api.Respuesta = withContext(Dispatchers.IO) {
    // GET goes without a body. Any other method sends cuerpo, or an empty object "{}" when cuerpo
    // is null.
    val requestBody = when {
        metodo == "GET" -> null
        else -> (cuerpo?.toString() ?: "{}").toRequestBody(tipoJson)
    }

    val builder = Request.Builder()
        .url(base + ruta)
        .method(metodo, requestBody)
        .header("Accept", "application/json")
        .header("X-App-Client", "rendato-point")
        // Qué pasos sabe hacer este posnet.
        .header("X-App-Capabilities", "elige_barra,envases")

    sesion.token?.let { builder.header("Authorization", "Bearer $it") }
    extra.forEach { (nombre, valor) -> builder.header(nombre, valor) }

    val request = builder.build()

    try {
        http.newCall(request).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // A missing body, or one that fails to parse or convert, becomes an empty JsonObject
            // instead of an error, so non-2xx codes still reach the caller as a Respuesta.
            val datos = runCatching { json.parseToJsonElement(raw).comoObjeto() }
                .getOrNull() ?: JsonObject(emptyMap())

            // Un 401 invalida la sesión local, salvo en el propio login, donde
            // llega porque la clave es mala y hay que mostrarlo ahí.
            if (resp.code == 401 && ruta != "/staff/login") {
                sesion.cerrar("Tu sesión venció. Volvé a iniciar sesión.")
                throw ApiError("Tu sesión venció. Volvé a iniciar sesión.", 401)
            }

            Api.Respuesta(resp.code, datos)
        }
    } catch (e: IOException) {
        // Only network failures are translated here. The ApiError thrown for a 401 is not an
        // IOException, so it passes through unchanged.
        throw ApiError("Sin conexión con RendaTo. Revisá el wifi del posnet.")
    }
}
