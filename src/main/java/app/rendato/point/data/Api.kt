/*
 * Wraps the staff HTTP API. Each public suspend method builds a JSON body, sends it through pedir
 * on the IO dispatcher, and maps the JSON reply into the app's model objects. pedir throws on no
 * HTTP status but 401: it returns the code and the parsed object, and each caller decides which
 * codes are errors, usually through exigirOk, sometimes after checking a `status` or `ok` field so
 * it can raise a more specific exception. The shared Sesion supplies the bearer token that login
 * stores and the chosen dispatch bar, which conBarra sends and exigirBarra clears when the server
 * rejects it. Charges and QR orders are later confirmed, polled, cancelled or refunded with the
 * uuid or order id returned when they were created.
 */
package app.rendato.point.data

import app.rendato.point.BuildConfig
import app.rendato.point.device.InfoDelEquipo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Cliente de la API del personal (staff).
 *
 * OkHttp + kotlinx.serialization, sin Retrofit. Todo el I/O va en Dispatchers.IO.
 */
class Api(
    private val sesion: Sesion,
    private val base: String = BuildConfig.API_BASE_URL,
) {
    /**
     * One client is shared by every request, so all calls get the same limits: 15 seconds to
     * connect and 30 seconds to read. A timeout surfaces as an IOException, which pedir turns into
     * the "no connection" ApiError.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The content type for every request body, including the empty body that pedir sends for a
     * POST without a payload.
     */
    private val tipoJson = "application/json".toMediaType()

    /** Mensaje para cada estado de validación de una entrada. */
    private val mensajeDeEntrada = mapOf(
        "valid" to "Entrada válida — dejá pasar",
        "refunded" to "Entrada DEVUELTA — no es válida",
        "used" to "Entrada YA USADA",
        "blacklist" to "Persona en lista negra",
        "invalid" to "QR inválido o inexistente",
        "wrong_event" to "Entrada de OTRO evento",
        "wrong_sector" to "Esta entrada no pertenece a este sector",
        "transferred" to "Esta entrada se transfirió a otra persona: este QR ya no sirve",
        "no_active_event" to "No hay evento activo",
    )

    /** Medio de pago que se manda cuando el cobro se hizo con otro posnet. */
    private val OTRO_POSNET = "external_pos"

    /** Respuesta cruda: código + cuerpo JSON (los errores de negocio vienen como JSON). */
    private data class Respuesta(val codigo: Int, val cuerpo: JsonObject) {
        /**
         * Any 2xx counts as success, so a 202 "still pending" reply also passes exigirOk. Methods
         * that treat 200 and 202 differently must branch on codigo before calling exigirOk, or
         * instead of calling it.
         */
        val ok: Boolean get() = codigo in 200..299
        /**
         * The server's "message" field wins over "error". Null means neither field gave text, and
         * each caller then supplies its own default.
         */
        val mensaje: String? get() = texto(cuerpo, "message") ?: texto(cuerpo, "error")
    }

    // ------------------------------------------------------------------
    // HTTP base
    // ------------------------------------------------------------------

    private suspend fun pedir(
        metodo: String,
        ruta: String,
        cuerpo: JsonObject? = null,
        extra: Map<String, String> = emptyMap(),
    ): Respuesta = withContext(Dispatchers.IO) {
        // Every path is appended to base as is, so routes must start with "/", and any query text
        // is sent exactly as the caller built it.
        val builder = Request.Builder()
            .url(base + ruta)
            .header("Accept", "application/json")
            .header("X-App-Client", "rendato-point")
            // Qué pasos sabe hacer este posnet.
            .header("X-App-Capabilities", "elige_barra,envases")
        // The bearer header is sent only when the session has a token. Before login succeeds,
        // requests go without it.
        sesion.token?.let { builder.header("Authorization", "Bearer $it") }
        // Extra headers are set after Accept and Authorization. Because header() replaces earlier
        // values with the same name, a caller's header overrides them; resumen uses this to send
        // X-Summary-Pin.
        extra.forEach { (k, v) -> builder.header(k, v) }
        // GET without a body gets a null body. Any other method without a body gets an empty
        // JSON-typed body, because OkHttp refuses a POST with a null body.
        builder.method(
            metodo,
            cuerpo?.toString()?.toRequestBody(tipoJson)
                ?: if (metodo == "GET") null else "".toRequestBody(tipoJson),
        )

        // Only parsing and network failures are caught here. An HTTP error status other than the
        // 401 below is not an exception and goes back to the caller inside Respuesta.
        try {
            // execute() blocks, which is why the whole function runs in
            // withContext(Dispatchers.IO). use closes the response even if reading the body
            // throws.
            http.newCall(builder.build()).execute().use { resp ->
                val texto = resp.body?.string().orEmpty()
                // Un 401 invalida la sesión local, salvo en el propio login, donde
                // llega porque la clave es mala y hay que mostrarlo ahí.
                if (resp.code == 401 && ruta != "/staff/login") {
                    sesion.cerrar("Tu sesión venció. Volvé a iniciar sesión.")
                    throw ApiError("Tu sesión venció. Volvé a iniciar sesión.", 401)
                }
                // Un cuerpo vacío o que no es un objeto (p. ej. `[]`) vale como objeto vacío.
                val objeto = if (texto.isBlank()) null else json.parseToJsonElement(texto) as? JsonObject
                // Every status code is returned, not only 2xx. Example: a 422 whose body is
                // {"status":"bar_required"} comes back as Respuesta(422, that object).
                Respuesta(resp.code, objeto ?: JsonObject(emptyMap()))
            }
        } catch (e: SerializationException) {
            // HTML u otro texto en vez de JSON.
            throw ApiError("El servidor no respondió bien. Reintentá en un momento.")
        } catch (e: IOException) {
            // This ApiError carries no HTTP code, so callers that branch on ApiError.codigo see no
            // server status for network failures.
            throw ApiError("Sin conexión. Revisá el WiFi.")
        }
    }

    /**
     * Turns a non-2xx reply into ApiError with the server's message and status code, falling back
     * to porDefecto when the server gave no message. A 2xx reply is returned unchanged, so calls
     * can be chained.
     */
    private fun exigirOk(r: Respuesta, porDefecto: String): Respuesta {
        if (!r.ok) throw ApiError(r.mensaje ?: porDefecto, r.codigo)
        return r
    }

    // ------------------------------------------------------------------
    // Barra de despacho
    // ------------------------------------------------------------------

    /** Manda la barra elegida en la sesión, si hay una. */
    private fun conBarra(cuerpo: JsonObjectBuilder) {
        // When no bar is chosen, point_of_sale_id is left out, and the server may then answer with
        // the 422 that exigirBarra handles.
        sesion.barraElegida?.let { cuerpo.put("point_of_sale_id", it.id) }
    }

    /**
     * Si el servidor pide elegir barra (422 con `bar_required` o `invalid_bar`),
     * olvida la barra elegida y lanza [BarraRequerida] con las barras posibles.
     * Cualquier otra respuesta sigue de largo.
     */
    private fun exigirBarra(r: Respuesta): Respuesta {
        // This check runs before any ok test, because the bar rejection arrives as a non-2xx reply
        // that callers would otherwise treat as an ordinary error.
        val status = texto(r.cuerpo, "status")
        if (r.codigo == 422 && (status == "bar_required" || status == "invalid_bar")) {
            // The rejected or missing bar is cleared from the shared session, so the next conBarra
            // call sends none until the user picks again.
            sesion.barraElegida = null
            // The exception carries the bars listed in the same reply, so the user can pick one
            // without another request.
            throw BarraRequerida(
                r.mensaje ?: "Elegí de qué barra sale lo que despachás: el stock se descuenta de esa barra.",
                barrasDe(r.cuerpo),
            )
        }
        // Every other reply, including other 422s, passes through untouched for the caller's own
        // checks.
        return r
    }

    /**
     * Entries without a numeric id are dropped. A missing name becomes an empty string.
     */
    private fun barrasDe(cuerpo: JsonObject): List<Barra> =
        lista(cuerpo, "bars").mapNotNull { b ->
            numero(b, "id")?.let { Barra(it.toLong(), texto(b, "name") ?: "") }
        }

    /** La elección de barra del puesto, o null si el servidor no manda `bar_choice`. */
    suspend fun eleccionDeBarra(): EleccionDeBarra? {
        // The bar choice comes from the /staff/me profile call, and a non-2xx reply raises
        // ApiError.
        val r = exigirOk(pedir("GET", "/staff/me"), "No se pudo cargar tu puesto.")
        // Null when the profile has no bar_choice block, which callers read as "no bar selection
        // applies".
        val eleccion = obj(r.cuerpo, "bar_choice") ?: return null
        // The same "bars" key that barrasDe reads in a 422 reply is read here inside bar_choice.
        return EleccionDeBarra(bool(eleccion, "required"), barrasDe(eleccion))
    }

    // ------------------------------------------------------------------
    // Sesión
    // ------------------------------------------------------------------

    /** Inicia sesión con email y clave y guarda el token en la sesión. */
    suspend fun login(email: String, clave: String): Staff {
        // Only the email is trimmed. The password is sent exactly as typed.
        val cuerpo = buildJsonObject {
            put("email", email.trim())
            put("password", clave)
        }

        // Login failures, such as wrong credentials, arrive as non-2xx and become ApiError with
        // the server's message.
        val r = exigirOk(pedir("POST", "/staff/login", cuerpo), "No se pudo iniciar sesión.")
        // A 2xx reply without a token still fails, so the session is never saved without one.
        val token = texto(r.cuerpo, "token") ?: throw ApiError("El servidor no devolvió la sesión.")

        // A missing staff block becomes an empty object, so the Staff still builds: an empty name,
        // the email as typed, and no roles.
        val staffJson = obj(r.cuerpo, "staff") ?: JsonObject(emptyMap())
        // Roles keep only primitive entries of the list. Example: ["bar", {"x":1}, "door"] gives
        // ["bar", "door"].
        val staff = Staff(
            texto(staffJson, "name").orEmpty(),
            texto(staffJson, "email") ?: email,
            staffJson["roles"]?.let { comoLista(it) }
                ?.mapNotNull { (it as? JsonPrimitive)?.content }
                ?: emptyList(),
            texto(staffJson, "workspace_name"),
        )
        // Saving must happen before any later call, because pedir reads the token from the session
        // for the Authorization header.
        sesion.guardar(token, staff)
        return staff
    }

    // ------------------------------------------------------------------
    // Cortesías
    // ------------------------------------------------------------------

    /** Cortesía de los productos del carrito. [clave] es la clave de cortesías, si hace falta. */
    suspend fun cortesiaDeProductos(carrito: Map<Producto, Int>, clave: String?, invitado: String?): Cortesia {
        // The cart is sent as product_id and quantity pairs. guest_name and pin are included only
        // when given.
        val cuerpo = buildJsonObject {
            put("kind", "productos")
            put("items", items(carrito))
            if (invitado != null) put("guest_name", invitado)
            if (clave != null) put("pin", clave)
        }
        return cortesia(cuerpo)
    }

    /** Cortesía de UNA entrada de la tanda elegida, a nombre de [dni] y/o [persona]. */
    suspend fun cortesiaDeEntrada(
        tandaId: Long,
        dni: String?,
        persona: DniLeido?,
        clave: String?,
        invitado: String?,
    ): Cortesia {
        // An entry courtesy names the ticket type. dni and the document data are added only when
        // available.
        val cuerpo = buildJsonObject {
            put("kind", "entrada")
            put("event_ticket_type_id", tandaId)
            if (dni != null) put("dni", dni)
            // The document data is attached only when it was read from the same DNI being sent;
            // see conPersona.
            conPersona(this, persona, dni)
            if (invitado != null) put("guest_name", invitado)
            if (clave != null) put("pin", clave)
        }
        return cortesia(cuerpo)
    }

    /**
     * Both courtesy kinds go through one endpoint, and the reply is read according to data.kind.
     */
    private suspend fun cortesia(cuerpo: JsonObject): Cortesia {
        // Called without exigirOk at first, because a missing or wrong courtesy PIN must be
        // detected from the body whatever the HTTP code is.
        val r = pedir("POST", "/staff/courtesies", cuerpo)
        val status = texto(r.cuerpo, "status")
        // Any status starting with "pin_" raises ClaveDeCortesia with that status, so the caller
        // can ask for the PIN and retry with clave set.
        if (status != null && status.startsWith("pin_")) {
            throw ClaveDeCortesia(
                r.mensaje ?: "Para regalar hace falta la clave de cortesías.",
                status,
            )
        }
        // Only after the PIN check are non-2xx replies treated as ordinary errors. A 2xx reply
        // without a data object is also an error.
        val datos = obj(exigirOk(r, "No se pudo emitir la cortesía.").cuerpo, "data")
            ?: throw ApiError("Respuesta sin cortesía.")
        // Any kind other than "entrada" is read as a product courtesy.
        val esEntrada = texto(datos, "kind") == "entrada"
        // Item quantities default to 1 and value defaults to 0.0. A blank guest name becomes null,
        // and deposits become receipts through comprobanteDe.
        return Cortesia(
            // Entrada → QR; productos → código.
            texto(datos, if (esEntrada) "qr_key" else "key"),
            lista(datos, "items").map {
                (texto(it, "name") ?: "Producto") to (numero(it, "quantity")?.toInt() ?: 1)
            },
            if (esEntrada) entradaDe(datos) else null,
            numero(datos, "value") ?: 0.0,
            texto(datos, "issued_by").orEmpty(),
            texto(datos, "issued_at").orEmpty(),
            texto(datos, "guest_name")?.takeIf { it.isNotBlank() },
            texto(datos, "event"),
            lista(datos, "deposits").map { comprobanteDe(it) },
        )
    }

    // ------------------------------------------------------------------
    // Resumen y menú
    // ------------------------------------------------------------------

    /**
     * El resumen del día. Con [clave] la manda en el header `X-Summary-Pin`; si
     * el servidor la pide (status `summary_pin*`) lanza [ClaveDelResumen].
     */
    suspend fun resumen(clave: String? = null): Resumen {
        // Without a PIN no header is added, so the first call can find out whether the server
        // requires one.
        val extra = if (clave != null) mapOf("X-Summary-Pin" to clave) else emptyMap()
        // Sent with pedir alone, because the PIN demand has to be read from the body before
        // exigirOk turns it into a generic error.
        val r = pedir("GET", "/staff/summary", extra = extra)
        val status = texto(r.cuerpo, "status")
        // Only a non-2xx reply whose status starts with "summary_pin" raises ClaveDelResumen. Any
        // other failure falls through to exigirOk below.
        if (!r.ok && status != null && status.startsWith("summary_pin")) {
            throw ClaveDelResumen(
                r.mensaje ?: "Para imprimir el resumen hace falta la clave del resumen.",
                status,
            )
        }
        // From here on a failure becomes ApiError, and a 2xx body is read.
        val cuerpo = exigirOk(r, "No se pudo armar el resumen.").cuerpo
        // Missing event, totals or to_refund blocks become empty objects, so every figure below
        // falls back to 0 or an empty text instead of failing.
        val evento = obj(cuerpo, "event") ?: JsonObject(emptyMap())
        val totales = obj(cuerpo, "totals") ?: JsonObject(emptyMap())
        val aDevolver = obj(cuerpo, "to_refund") ?: JsonObject(emptyMap())
        // Sections and lines keep null count, amount and total when the server leaves them out,
        // while the grand totals default to 0.
        return Resumen(
            texto(evento, "name") ?: "",
            texto(evento, "date"),
            bool(evento, "active"),
            texto(cuerpo, "user") ?: "",
            texto(cuerpo, "generated_at") ?: "",
            lista(cuerpo, "sections").map { seccion ->
                SeccionResumen(
                    texto(seccion, "title") ?: "",
                    lista(seccion, "lines").map { linea ->
                        LineaResumen(
                            texto(linea, "label") ?: "",
                            numero(linea, "count")?.toInt(),
                            numero(linea, "amount"),
                        )
                    },
                    numero(seccion, "total"),
                )
            },
            numero(totales, "cash_to_hand") ?: 0.0,
            numero(totales, "qr") ?: 0.0,
            numero(totales, "point") ?: 0.0,
            numero(totales, "other") ?: 0.0,
            numero(totales, "free_count")?.toInt() ?: 0,
            numero(totales, "courtesy") ?: 0.0,
            numero(aDevolver, "count")?.toInt() ?: 0,
            numero(aDevolver, "amount") ?: 0.0,
        )
    }

    /** Los productos disponibles ahora + el evento del que son. */
    suspend fun menu(): Menu {
        // Products and the event name come from one call, and a non-2xx reply raises ApiError.
        val r = exigirOk(pedir("GET", "/staff/products"), "No se pudieron cargar los productos.")

        // Entries are mapped in the order the server sends them. A missing id becomes 0.
        val productos = lista(r.cuerpo, "data").map {
            // Null when the product has no quota, which makes remaining, limit and the quota
            // message all null below.
            val cuota = obj(it, "quota")
            // Each price falls back to cost and then to 0.0. Example: only cost 1500 gives a
            // digital price of 1500 and a cash price of 1500. An image is kept only if it starts
            // with "http", and kind "envase" marks a deposit container.
            Producto(
                numero(it, "id")?.toLong() ?: 0L,
                texto(it, "name").orEmpty(),
                numero(it, "digital_price") ?: numero(it, "cost") ?: 0.0,
                numero(it, "cash_price") ?: numero(it, "cost") ?: 0.0,
                texto(it, "category_name"),
                texto(it, "image")?.takeIf { url -> url.startsWith("http") },
                texto(it, "stock_warning")?.takeIf { msg -> msg.isNotBlank() },
                cuota?.let { q -> numero(q, "remaining")?.toInt() },
                cuota?.let { q -> numero(q, "limit")?.toInt() },
                cuota?.let { q -> texto(q, "message") }?.takeIf { msg -> msg.isNotBlank() },
                texto(it, "kind") == "envase",
            )
        }
        // The event name is null when the reply has no event block.
        return Menu(productos, obj(r.cuerpo, "event")?.let { texto(it, "name") })
    }

    /**
     * One JSON object per cart entry, with the map value as the quantity. An empty cart sends an
     * empty array.
     */
    private fun items(carrito: Map<Producto, Int>): JsonArray = buildJsonArray {
        carrito.forEach { (p, cantidad) ->
            add(buildJsonObject { put("product_id", p.id); put("quantity", cantidad) })
        }
    }

    /**
     * Crea la comanda cobrada en EFECTIVO.
     *
     * [separar] reparte el carrito en varias comandas. [otroPosnet] asienta el
     * cobro como hecho con otro posnet.
     */
    suspend fun comandasEnEfectivo(
        carrito: Map<Producto, Int>,
        separar: Boolean,
        otroPosnet: Boolean = false,
    ): List<Comanda> {
        // Splitting uses a separate endpoint, and the reply shape changes with it: an array of
        // comandas instead of a single object.
        val ruta = if (separar) "/staff/comanda/split" else "/staff/comanda"
        // payment_method is sent only for a charge made on another card terminal. Otherwise the
        // server's default applies.
        val cuerpo = buildJsonObject {
            put("items", items(carrito))
            if (otroPosnet) put("payment_method", OTRO_POSNET)
        }
        // Any non-2xx reply raises ApiError before the reply shape is checked.
        val r = exigirOk(pedir("POST", ruta, cuerpo), "No se pudo crear la comanda.")

        // With split, data must be an array. Non-object entries are skipped, and a result with no
        // comandas is treated as an error.
        if (separar) {
            return (r.cuerpo["data"]?.let { comoLista(it) }
                ?.mapNotNull { comoObjeto(it) }
                ?.map { comandaDe(it) }
                ?: emptyList())
                .ifEmpty { throw ApiError("Respuesta sin comandas.") }
        }
        // Without split, a reply whose data is missing or not an object is an error.
        return listOf(comandaDe(obj(r.cuerpo, "data") ?: throw ApiError("Respuesta sin comanda.")))
    }

    // ------------------------------------------------------------------
    // Cobro por Mercado Pago Point
    // ------------------------------------------------------------------

    /** Prepara un cobro digital de comandas. */
    suspend fun cobroDeComanda(
        carrito: Map<Producto, Int>,
        separar: Boolean = false,
        efectivo: Double? = null,
        canal: String? = null,
    ): CobroPendiente {
        // Starts a digital charge for a cart. split, cash_amount and channel are sent only when
        // set, so the server's defaults cover the rest.
        val cuerpo = buildJsonObject {
            put("purpose", "comanda")
            put("items", items(carrito))
            if (separar) put("split", true)
            if (efectivo != null) put("cash_amount", efectivo)
            if (canal != null) put("channel", canal)
        }

        return cobro(cuerpo)
    }

    /** Prepara un cobro digital de entrada/s. Con [monto] se cobra un importe libre en vez de la tanda. */
    suspend fun cobroDeEntrada(
        tandaId: Long?,
        dni: String?,
        cantidad: Int = 1,
        persona: DniLeido? = null,
        monto: Long? = null,
        canal: String? = null,
    ): CobroPendiente {
        // purpose tells the shared charges endpoint that this is a ticket sale and not a comanda.
        val cuerpo = buildJsonObject {
            put("purpose", "entrada")
            // A free amount, when given, replaces the ticket type; see queEntrada.
            queEntrada(this, tandaId, monto)
            if (dni != null) put("dni", dni)
            // quantity is omitted for 1, so a single ticket relies on the server's default.
            if (cantidad > 1) put("quantity", cantidad)
            conPersona(this, persona, dni)
            if (canal != null) put("channel", canal)
        }
        // Both charge kinds end in cobro, which creates the pending charge.
        return cobro(cuerpo)
    }

    /**
     * Creates the pending charge and returns its uuid, which confirmarCobro, cancelarCobro and
     * devolverCobro need later.
     */
    private suspend fun cobro(cuerpo: JsonObject): CobroPendiente {
        val r = exigirOk(pedir("POST", "/staff/point/charges", cuerpo), "No se pudo preparar el cobro.")
        val data = obj(r.cuerpo, "data") ?: throw ApiError("Respuesta sin cobro.")
        // The amount stays as text, "0" when missing. The other fields default to empty strings.
        return CobroPendiente(
            texto(data, "uuid").orEmpty(),
            texto(data, "amount") ?: "0",
            texto(data, "external_reference").orEmpty(),
            texto(data, "description").orEmpty(),
        )
    }

    /**
     * Cancela un cobro pendiente. Devuelve true solo si el servidor responde 409.
     * Un [ApiError] con código 401 se propaga; cualquier otro error da false.
     */
    suspend fun cancelarCobro(uuid: String): Boolean {
        // No exigirOk here: any status other than 409 simply gives false.
        return try {
            pedir("POST", "/staff/point/charges/$uuid/cancel").codigo == 409
        } catch (e: ApiError) {
            // A 401 ApiError is rethrown so an expired session is not hidden as a plain "not
            // cancelled".
            if (e.codigo == 401) throw e
            false
        }
    }

    /** Confirma el cobro: 200 = hecho, 202 = todavía pendiente, otro código = fallido. */
    suspend fun confirmarCobro(uuid: String, referenciaDelPago: String?): Confirmacion {
        // Without a reference an empty JSON object is sent.
        val cuerpo = buildJsonObject {
            if (referenciaDelPago != null) put("payment_reference", referenciaDelPago)
        }
        // Raw reply: the status code is the result itself, so it is not checked with exigirOk.
        val r = pedir("POST", "/staff/point/charges/$uuid/confirm", cuerpo)

        // Only exactly 200 is "done". Any other code, including another 2xx, is "failed".
        return when (r.codigo) {
            200 -> {
                // type and data are passed on raw; a missing data block becomes an empty object.
                val tipo = texto(r.cuerpo, "type").orEmpty()
                val data = obj(r.cuerpo, "data") ?: JsonObject(emptyMap())
                // Sin "comandas", se usan los "tickets".
                val comandas = lista(r.cuerpo, "comandas").ifEmpty { lista(r.cuerpo, "tickets") }
                Confirmacion.Hecha(tipo, data, comandas)
            }
            // A 202 means the payment is not reported yet, and the caller can confirm again later.
            202 -> Confirmacion.Pendiente(r.mensaje ?: "Mercado Pago todavía no informa el pago.")
            else -> Confirmacion.Fallida(r.mensaje ?: "No se pudo confirmar el cobro.", bool(r.cuerpo, "can_refund"))
        }
    }

    // ------------------------------------------------------------------
    // Cobro por QR
    // ------------------------------------------------------------------

    /**
     * ¿Está habilitado el cobro por QR? Un 404 cuenta como habilitado; si está
     * deshabilitado, viene el mensaje del servidor.
     */
    suspend fun conexionQr(): CobroDigital {
        // Read raw because a 404 has its own meaning here.
        val r = pedir("GET", "/staff/qr/status")
        // A 404 means enabled, with no message.
        if (r.codigo == 404) return CobroDigital(true)
        // Any other non-2xx raises ApiError, so only a 2xx reaches the enabled flag.
        exigirOk(r, "No se pudo consultar el cobro con QR.")
        // The server message is kept only when QR is disabled, to explain why.
        val habilitado = bool(r.cuerpo, "enabled")
        return CobroDigital(habilitado, if (habilitado) null else r.mensaje)
    }

    /** Genera la orden de QR; `qr_data` es el contenido a mostrar. */
    suspend fun crearQr(referencia: String, equipo: String): OrdenQr {
        // The reference ties the QR order to the payment it collects, and estadoQr,
        // confirmarCobroQr and cancelarQr must send the same one.
        val cuerpo = buildJsonObject {
            put("reference", referencia)
            put("device", equipo)
        }
        // A non-2xx reply raises ApiError, and a missing data block is also an error.
        val r = exigirOk(pedir("POST", "/staff/qr/orders", cuerpo), "No se pudo generar el QR.")
        val data = obj(r.cuerpo, "data") ?: throw ApiError("Respuesta sin QR.")
        // order_id and qr_data are required, and either missing raises the same error. The amount
        // defaults to "0", the fee fields stay nullable, and expires_in defaults to 600.
        return OrdenQr(
            texto(data, "order_id") ?: throw ApiError("Respuesta sin QR."),
            texto(data, "qr_data") ?: throw ApiError("Respuesta sin QR."),
            texto(data, "amount") ?: "0",
            texto(data, "marketplace_fee"),
            texto(data, "fee_rejected"),
            numero(data, "expires_in")?.toInt() ?: 600,
        )
    }

    /** Estado de la orden de QR; "esperando" si el servidor no informa ninguno. */
    suspend fun estadoQr(referencia: String, orderId: String): String {
        // The reference travels as a query parameter, exactly as the caller passed it.
        val r = exigirOk(
            pedir("GET", "/staff/qr/orders/$orderId?reference=$referencia"),
            "No se pudo consultar el QR.",
        )
        // Missing data or estado gives "esperando", so a sparse reply reads as still waiting, not
        // as an error.
        return obj(r.cuerpo, "data")?.let { texto(it, "estado") } ?: "esperando"
    }

    /** Confirmación del cobro por QR (misma respuesta que el cobro por Point). */
    suspend fun confirmarCobroQr(referencia: String, orderId: String): Confirmacion {
        // Only the reference is sent; the order is named in the path.
        val cuerpo = buildJsonObject {
            put("reference", referencia)
        }
        // Raw reply, mapped by status code exactly like confirmarCobro.
        val r = pedir("POST", "/staff/qr/orders/$orderId/confirm", cuerpo)

        // Only 200 is done, 202 is pending, and every other code is failed with can_refund.
        return when (r.codigo) {
            200 -> {
                val tipo = texto(r.cuerpo, "type").orEmpty()
                val data = obj(r.cuerpo, "data") ?: JsonObject(emptyMap())
                // Without "comandas", "tickets" is used.
                val comandas = lista(r.cuerpo, "comandas").ifEmpty { lista(r.cuerpo, "tickets") }
                Confirmacion.Hecha(tipo, data, comandas)
            }
            202 -> Confirmacion.Pendiente(r.mensaje ?: "Mercado Pago todavía no informa el pago.")
            else -> Confirmacion.Fallida(r.mensaje ?: "No se pudo confirmar el cobro.", bool(r.cuerpo, "can_refund"))
        }
    }

    /** Registra este equipo en el servidor. Devuelve el `problem` informado o null. */
    suspend fun reportarTerminal(info: InfoDelEquipo, equipo: String, versionApp: String): String? {
        // The serial, device name and app version are always sent. Brand, model, payment module
        // and SDK versions are sent only when known.
        val cuerpo = buildJsonObject {
            put("serial", info.serial)
            put("equipo", equipo)
            info.marca?.let { put("brand", it) }
            info.modelo?.let { put("model", it) }
            info.moduloDePago?.let { put("payment_module_version", it) }
            info.sdk?.let { put("sdk_version", it) }
            put("app_version", versionApp)
        }

        // A non-2xx reply raises ApiError.
        val r = exigirOk(pedir("POST", "/staff/point/terminal", cuerpo), "No se pudo registrar el equipo.")
        // Null when the reply reports no problem or has no data block.
        return obj(r.cuerpo, "data")?.let { texto(it, "problem") }
    }

    /**
     * Sube un lote de registros (cada fila es `(at, level, event)` más su `detail`).
     * Devuelve true si el servidor respondió 2xx.
     */
    suspend fun enviarRegistros(
        serial: String?,
        entradas: List<Pair<Triple<String, String, String>, Map<String, String>>>,
    ): Boolean {
        // Each row becomes an object: the Triple supplies at, level and event in that order.
        val lote = buildJsonArray {
            for ((cabecera, detalle) in entradas) {
                add(buildJsonObject {
                    put("at", cabecera.first)
                    put("level", cabecera.second)
                    put("event", cabecera.third)
                    // An empty detail map leaves out the detail key entirely, not sending an empty
                    // object.
                    if (detalle.isNotEmpty()) {
                        putJsonObject("detail") { detalle.forEach { (k, v) -> put(k, v) } }
                    }
                })
            }
        }
        // serial is left out when unknown.
        val body = buildJsonObject {
            if (serial != null) put("serial", serial)
            put("entries", lote)
        }
        // No exigirOk: a server rejection just returns false. Network or parse failures still
        // throw ApiError from pedir.
        val r = pedir("POST", "/staff/point/logs", body)
        return r.ok
    }

    /** Devuelve un cobro ya aprobado. */
    suspend fun devolverCobro(uuid: String, clave: String): String {
        // The caller supplies the idempotency key, so a retried refund can reuse the same key.
        val cuerpo = buildJsonObject {
            put("idempotency_key", clave)
        }
        // A non-2xx reply raises ApiError with the server's message.
        val r = exigirOk(
            pedir("POST", "/staff/point/charges/$uuid/refund", cuerpo),
            "No se pudo devolver el cobro.",
        )
        // Returns the server's message, or "Devuelto." when there is none.
        return r.mensaje ?: "Devuelto."
    }

    /** Cancela una orden de QR todavía sin pagar; no se revisa la respuesta. */
    suspend fun cancelarQr(referencia: String, orderId: String) {
        // The reference must match the one used in crearQr.
        val cuerpo = buildJsonObject {
            put("reference", referencia)
        }
        // The reply is ignored, but a network or parse failure still throws ApiError from pedir.
        pedir("POST", "/staff/qr/orders/$orderId/cancel", cuerpo)
    }

    // ------------------------------------------------------------------
    // Canje de comandas
    // ------------------------------------------------------------------

    /**
     * Consulta una comanda para canjearla. Si el check da 404 sin `status`, se
     * intenta canjear directamente.
     */
    suspend fun consultarComanda(codigo: String): Canje {
        // The scanned code is sent as key.
        val cuerpo = buildJsonObject {
            put("key", codigo)
        }
        // Read raw, because a 404 must be told apart from a normal reply.
        val r = pedir("POST", "/staff/comanda/check", cuerpo)
        // A 404 with no status calls canjearComanda, which actually delivers the comanda instead
        // of only checking it.
        if (r.codigo == 404 && texto(r.cuerpo, "status") == null) {
            return canjearComanda(codigo)
        }
        // Every other reply, including errors, is turned into a Canje by canjeDe.
        return canjeDe(r, codigo)
    }

    /** Entrega la comanda (o solo [itemId]) desde la barra elegida. */
    suspend fun canjearComanda(codigo: String, itemId: Long? = null): Canje {
        // itemId limits delivery to one item; without it the whole comanda is requested.
        val cuerpo = buildJsonObject {
            put("key", codigo)
            itemId?.let { put("item_id", it) }
            // A new random key on every call, so two separate calls are never treated as the same
            // request.
            put("idempotency_key", UUID.randomUUID().toString())
            // The chosen bar is sent so stock is taken from that bar.
            conBarra(this)
        }
        // A bar rejection raises BarraRequerida here, before the reply is read as a Canje.
        val r = exigirBarra(pedir("POST", "/staff/comanda/redeem", cuerpo))
        // An item that cannot be dispatched is reported as an error and not as a Canje.
        if (r.codigo == 422 && texto(r.cuerpo, "status") == "invalid_item") {
            throw ApiError(r.mensaje ?: "Ese producto no se puede despachar.")
        }
        return canjeDe(r, codigo)
    }

    /**
     * Builds a Canje from a check or redeem reply. Only 403 throws; every other code is described
     * through its status.
     */
    private fun canjeDe(r: Respuesta, codigo: String): Canje {
        if (r.codigo == 403) throw ApiError(r.mensaje ?: "No autorizado.")

        // A reply without status is treated as "invalid".
        val status = texto(r.cuerpo, "status") ?: "invalid"
        val data = obj(r.cuerpo, "data")
        // The origin event is "name (date)", or just one part when only one is present. Example:
        // name "X" and date "D" give "X (D)"; only the date gives "(D)". Blank results become
        // null.
        val eventoOrigen = obj(r.cuerpo, "from_event")
            ?.let { ev -> listOfNotNull(texto(ev, "name"), texto(ev, "date")?.let { "($it)" }).joinToString(" ") }
            ?.takeIf { it.isNotBlank() }

        // `success` también llega con pending: solo cuenta como listo si no quedó pendiente.
        val listo = bool(r.cuerpo, "success") && status != "pending"

        // The message defaults to "Esa comanda no existe" only for "invalid". Other statuses
        // without a server message get an empty string.
        return Canje(
            listo,
            status,
            r.mensaje ?: if (status == "invalid") "Esa comanda no existe" else "",
            texto(r.cuerpo, "bar"),
            data?.let { lineasDe(it) } ?: emptyList(),
            texto(r.cuerpo, "reason"),
            obj(r.cuerpo, "redeemed")?.let {
                // Who delivered the comanda, where and when. Each field is nullable.
                Entrega(
                    texto(it, "at"),
                    texto(it, "date"),
                    numero(it, "minutes_ago")?.toInt(),
                    texto(it, "bar"),
                    texto(it, "by"),
                )
            },
            data?.let { comandaDe(it) },
            eventoOrigen,
            texto(r.cuerpo, "cart_key"),
            r.cuerpo["delivered_now"]?.let { comoLista(it) }
                ?.mapNotNull { comoObjeto(it) }
                ?.map { LineaComanda(texto(it, "name") ?: "", numero(it, "quantity")?.toInt() ?: 1, 0.0) }
                ?: emptyList(),
            if ((status == "pending" || status == "partial") && data != null) {
                // A dispatch list is built only for pending or partial comandas that came with
                // data. It gives quantity and already-delivered counts per product.
                Despacho(
                    false,
                    codigo,
                    null,
                    eventoOrigen,
                    lista(data, "products").map {
                        // Deposit containers get a suffix so staff can tell them apart from the
                        // drink.
                        val nombre = (texto(it, "name") ?: "") +
                            if (bool(it, "is_deposit")) " (envase con depósito)" else ""
                        // Quantity defaults to 1 and delivered to 0. The id is null when missing.
                        ItemDespacho(
                            nombre,
                            numero(it, "quantity")?.toInt() ?: 1,
                            numero(it, "delivered")?.toInt() ?: 0,
                            numero(it, "id")?.toLong(),
                        )
                    },
                )
            } else null,
            avisosDe(r.cuerpo),
        )
    }

    // ------------------------------------------------------------------
    // Consumiciones de un carrito
    // ------------------------------------------------------------------

    /**
     * Lee las consumiciones de un carrito por su llave, agrupadas por producto.
     */
    suspend fun consumiciones(clave: String): Consumiciones {
        // The cart key goes in the path as is.
        val r = pedir("GET", "/staff/cart/show/$clave")
        // 403 has its own error, kept apart from the generic "not found" below.
        if (r.codigo == 403) throw ApiError(r.mensaje ?: "No autorizado.")
        // Any other non-2xx is reported as the consumptions not being found.
        if (!r.ok) throw ApiError(r.mensaje ?: "No se encontraron las consumiciones.")

        val bloque = lista(r.cuerpo, "products")
        // The server's key wins over the one typed, so later dispatch calls use the server's form.
        val llaveReal = texto(r.cuerpo, "key") ?: clave
        val estado = texto(r.cuerpo, "state").orEmpty()
        // The refund message, if any, is taken from this block.
        val refund = obj(r.cuerpo, "refund")
        // Una fila por unidad: se agrupan por producto y se cuentan las consumidas.
        val lineas = bloque.groupBy { texto(it, "product_name") ?: "Producto" }
            .map { (nombre, unidades) ->
                val disponible = unidades.firstOrNull { !bool(it, "consumed") }
                // Example: three "Fernet" rows with two consumed give ItemDespacho("Fernet", 3, 2,
                // id of the remaining row). When all rows are consumed the id is null.
                ItemDespacho(
                    nombre,
                    unidades.size,
                    unidades.count { bool(it, "consumed") },
                    disponible?.let { numero(it, "digital_product_id")?.toLong() },
                )
            }

        return Consumiciones(
            llaveReal,
            estado,
            refund?.let { texto(it, "mensaje") },
            lineas,
        )
    }

    /** Despacha las consumiciones del carrito desde la barra elegida. */
    suspend fun despacharConsumiciones(clave: String): Entregado {
        // Dispatches the whole cart from the chosen bar.
        val cuerpo = buildJsonObject {
            put("key", clave)
            conBarra(this)
        }
        // A bar rejection raises BarraRequerida first. After that, success is judged by the ok
        // field, not the HTTP code.
        val r = exigirBarra(pedir("POST", "/staff/redeem", cuerpo))

        // A reply without ok = true is an error, with the server message or a text chosen from the
        // status.
        if (!bool(r.cuerpo, "ok")) {
            throw ApiError(motivoConsumiciones(texto(r.cuerpo, "status"), r.mensaje))
        }

        return Entregado(
            lista(r.cuerpo, "items").map {
                // The quantity comes from qty, defaulting to 1. The price is 0.0 because only
                // names and counts are shown.
                LineaComanda(texto(it, "name") ?: "", numero(it, "qty")?.toInt() ?: 1, 0.0)
            },
            texto(r.cuerpo, "bar"),
            avisosDe(r.cuerpo),
        )
    }

    /**
     * Despacha UNA consumición del carrito por su `digital_product_id`.
     */
    suspend fun despacharUnaConsumicion(clave: String, id: Long): Entregado {
        // The id comes from ItemDespacho, the first unconsumed unit of a product in consumiciones.
        val cuerpo = buildJsonObject {
            put("key", clave)
            put("digital_product_id", id)
            conBarra(this)
        }
        // Same bar handling and ok check as despacharConsumiciones.
        val r = exigirBarra(pedir("POST", "/staff/redeem-item", cuerpo))
        if (!bool(r.cuerpo, "ok")) {
            throw ApiError(motivoConsumiciones(texto(r.cuerpo, "status"), r.mensaje))
        }
        // No item list is returned for a single unit, only the bar and notices.
        return Entregado(emptyList(), texto(r.cuerpo, "bar"), avisosDe(r.cuerpo))
    }

    /**
     * The server's message always wins. The status only picks a fallback text, and unknown
     * statuses get the generic one.
     */
    private fun motivoConsumiciones(estado: String?, mensaje: String?): String = mensaje ?: when (estado) {
        "not_redeemable" -> "Estas consumiciones todavía no están pagas."
        "refunded" -> "La compra fue devuelta."
        "wrong_event" -> "Estas consumiciones son de otro evento."
        "already_consumed" -> "Ya se entregó."
        else -> "No se pudo despachar."
    }

    // ------------------------------------------------------------------
    // Validación en puerta (escaneo)
    // ------------------------------------------------------------------

    private fun entradaDePuerta(t: JsonObject, qr: String?): EntradaPuerta = EntradaPuerta(
        texto(t, "qr_key") ?: qr,
        texto(t, "holder_name")?.takeIf { it.isNotBlank() },
        texto(t, "dni"),
        numero(t, "age")?.toInt(),
        texto(t, "ticket_type"),
        texto(t, "event_name"),
        texto(t, "membership"),
        numero(t, "companions_missing")?.toInt() ?: 0,
        // Solo la hora (HH:MM) si aparece; si no, el texto tal cual.
        texto(t, "used_at")?.let { Regex("(\\d{2}):(\\d{2})").find(it)?.value ?: it },
        texto(t, "used_by"),
        obj(t, "refund")?.let { texto(it, "mensaje") },
        texto(t, "in_sector") != "false",
        bool(t, "deadline_passed"),
        texto(t, "deadline_message"),
        texto(t, "sector_reason")?.takeIf { it.isNotBlank() },
    )

    /**
     * Null in, null out. A block without mensaje gets the default "Ingreso prohibido".
     */
    private fun bloqueoDe(o: JsonObject?): Bloqueo? = o?.let {
        Bloqueo(texto(it, "hasta"), texto(it, "motivo"), texto(it, "mensaje") ?: "Ingreso prohibido")
    }

    /**
     * Only primitive entries are kept. A missing sector gives an empty list.
     */
    private fun sectorDe(o: JsonObject): List<String> =
        o["sector"]?.let { comoLista(it) }
            ?.mapNotNull { (it as? JsonPrimitive)?.content }
            ?: emptyList()

    /**
     * Valida el QR de una entrada. Con [registrar] en true registra el ingreso.
     */
    suspend fun validarEntrada(codigo: String, registrar: Boolean): Validacion {
        // commit false only previews the ticket, while commit true records the entry.
        val cuerpo = buildJsonObject {
            put("qr_key", codigo)
            put("commit", registrar) // previa (false) vs ingreso real (true)
        }
        // Read raw, because most outcomes, such as used or invalid, arrive as a normal body.
        val r = pedir("POST", "/staff/validate-ticket", cuerpo)
        // Only 403 throws. Every other code is described through status.
        if (r.codigo == 403) throw ApiError(r.mensaje ?: "No autorizado.")

        // A reply without status is treated as "invalid".
        val status = texto(r.cuerpo, "status") ?: "invalid"
        val refund = obj(r.cuerpo, "refund")?.let { texto(it, "mensaje") }
        // En estos estados manda el mensaje del servidor.
        val barraRoja = status in setOf("transferred", "blacklist", "no_active_event")
        // Validity comes from the ok field, not from the HTTP code.
        val valido = bool(r.cuerpo, "ok")
        // Message order: refund text, then the server message for the three listed statuses, then
        // the fixed text for the status, then "Error". Example: "used" without refund gives
        // "Entrada YA USADA". "transferred" without a server message falls back to its fixed text.
        val mensaje = refund ?: barraRoja.takeIf { it }?.let { r.mensaje }
            ?: mensajeDeEntrada[status] ?: "Error"

        // When the ticket block has no qr_key, the scanned code stands in for it.
        val ticket = obj(r.cuerpo, "ticket")?.let { entradaDePuerta(it, codigo) }
        // Blacklist data is passed along even if the status reports something else.
        val blacklist = bloqueoDe(obj(r.cuerpo, "blacklist"))

        // Named arguments leave the ticket list and person at their defaults for QR validation.
        return Validacion(
            valido,
            status,
            mensaje,
            ticket,
            bloqueo = blacklist,
            sector = sectorDe(r.cuerpo),
            via = "QR",
        )
    }

    /**
     * Valida un DNI con todas las entradas que el servidor devuelve para él.
     */
    suspend fun validarDni(dni: String, persona: DniLeido? = null): Validacion {
        // The person block is added only when the document data matches this DNI.
        val cuerpo = buildJsonObject {
            put("dni", dni)
            conPersona(this, persona, dni)
        }
        // Read raw; only 403 throws below.
        val r = pedir("POST", "/staff/validate-dni", cuerpo)
        // Same 403 rule as validarEntrada.
        if (r.codigo == 403) throw ApiError(r.mensaje ?: "No autorizado.")

        // Null when absent; the early return below then falls back to "invalid".
        val status = texto(r.cuerpo, "status")

        // Without ok, no tickets are read. Only a missing active event uses the server's message.
        if (!bool(r.cuerpo, "ok")) {
            val mensaje = when (status) {
                "no_active_event" -> r.mensaje ?: "No hay evento activo"
                "invalid" -> "DNI inválido: volvé a escanearlo o tipealo"
                else -> "Sin entradas para este DNI"
            }
            // The result has no ticket, and the status falls back to "invalid".
            return Validacion(false, status ?: "invalid", mensaje, null, via = "DNI")
        }

        // El nombre y la edad de la respuesta mandan sobre los de cada entrada.
        val nombre = texto(r.cuerpo, "name")?.takeIf { it.isNotBlank() }
        // Age from the reply is used only where a ticket has none, while the reply's name replaces
        // each ticket's holder.
        val edad = numero(r.cuerpo, "age")?.toInt()

        // Tickets have no scanned code, so their qr comes only from the reply.
        val tickets = lista(r.cuerpo, "tickets").map {
            val e = entradaDePuerta(it, null)
            e.copy(titular = nombre ?: e.titular, edad = e.edad ?: edad)
        }
        // A blacklist entry decides the state before any ticket is looked at.
        val blacklist = bloqueoDe(obj(r.cuerpo, "blacklist"))

        // Prioridad: una que sirva, luego una sin usar ni devolver, luego la primera.
        val mainTicket = tickets.firstOrNull { it.sirve }
            ?: tickets.firstOrNull { !it.usada && it.devolucion == null }
            ?: tickets.firstOrNull()
        // The time of an earlier entry that night, if any.
        val yaEntro = texto(r.cuerpo, "entered_at")
        // Only the first HH:MM in the text is kept. Example: a value containing "23:40:15" gives
        // "23:40". Null when there is no match.
        val hora = yaEntro?.let { Regex("(\\d{2}):(\\d{2})").find(it)?.value }
        // Marks that the earlier entry was made without a ticket.
        val sinEntrada = bool(r.cuerpo, "entered_without_ticket")
        // Checks run in this order, so a blacklisted person is never "valid". Example: no tickets
        // plus entered_at with 23:40 gives "ya_ingreso"; no tickets and no time gives "nodni".
        val estado = when {
            blacklist != null -> "blacklist"
            mainTicket == null && hora != null -> "ya_ingreso"
            mainTicket == null -> "nodni"
            mainTicket.devolucion != null -> "refunded"
            mainTicket.usada -> "used"
            !mainTicket.enSector -> "wrong_sector"
            else -> "valid"
        }
        // Only "valid" lets the person in.
        val valida = estado == "valid"

        // ya_ingreso adds ", sin entrada." when entered_without_ticket is true. Example: "Entró
        // esta noche a las 23:40." Other states use the refund text, the blacklist message or the
        // fixed text for the state.
        val mensaje = when (estado) {
            "ya_ingreso" -> "Entró esta noche a las $hora${if (sinEntrada) ", sin entrada." else "."}"
            "refunded" -> mainTicket?.devolucion
            "nodni" -> "Sin entradas para este DNI"
            "blacklist" -> blacklist?.mensaje
            else -> mensajeDeEntrada[estado]
        }

        // Returns the chosen ticket plus all tickets, so the UI can show the others too.
        return Validacion(
            valida,
            estado,
            mensaje,
            mainTicket,
            tickets,
            blacklist,
            sectorDe(r.cuerpo),
            "DNI",
            PersonaDelDni(
                texto(r.cuerpo, "dni") ?: dni,
                nombre ?: persona?.let { p ->
                    listOf(p.nombre, p.apellido).filter { it.isNotBlank() }.joinToString(" ").takeIf { it.isNotBlank() }
                },
                edad,
                persona,
                hora,
                sinEntrada,
            ),
        )
    }

    /**
     * Registra el ingreso de un DNI sin entrada.
     */
    suspend fun ingresarSinEntrada(dni: String, persona: DniLeido?): IngresoSinEntrada {
        // The person block is added only when the document data matches this DNI.
        val cuerpo = buildJsonObject {
            put("dni", dni)
            conPersona(this, persona, dni)
        }
        // Read raw; the result carries the outcome instead of throwing.
        val r = pedir("POST", "/staff/door/enter-without-ticket", cuerpo)
        // 403 means this post may not record entries without a ticket.
        if (r.codigo == 403) throw ApiError(r.mensaje ?: "Tu puesto no puede marcar ingresos sin entrada.")

        // Name and age come from the person block when present.
        val p = obj(r.cuerpo, "person")
        // Status and message default from the HTTP outcome. entered_at is cut to its first HH:MM.
        return IngresoSinEntrada(
            r.ok,
            texto(r.cuerpo, "status") ?: if (r.ok) "entered" else "error",
            r.mensaje ?: if (r.ok) "Ingreso registrado sin entrada." else "No se pudo marcar el ingreso.",
            texto(r.cuerpo, "entered_at")?.let { Regex("(\\d{2}):(\\d{2})").find(it)?.value },
            p?.let { texto(it, "name") }?.takeIf { it.isNotBlank() },
            p?.let { numero(it, "age")?.toInt() },
            bloqueoDe(obj(r.cuerpo, "blacklist")),
        )
    }

    // ------------------------------------------------------------------
    // Venta de entrada en puerta
    // ------------------------------------------------------------------

    suspend fun puerta(): Puerta {
        // A non-2xx reply raises ApiError.
        val r = exigirOk(pedir("GET", "/staff/door/ticket-types"), "No se pudieron cargar las entradas.")
        // The event name defaults to empty. point_enabled tells whether card payments are offered
        // at the door.
        return Puerta(
            obj(r.cuerpo, "event")?.let { texto(it, "name") }.orEmpty(),
            bool(r.cuerpo, "point_enabled"),
            lista(r.cuerpo, "data").map {
                // id defaults to 0 and price to 0.0. remaining stays null when not reported.
                TandaPuerta(
                    numero(it, "id")?.toLong() ?: 0L,
                    texto(it, "name") ?: "Entrada",
                    numero(it, "price") ?: 0.0,
                    numero(it, "remaining")?.toInt(),
                    texto(it, "membership"),
                    bool(it, "requires_dni"),
                )
            },
            // Entrada de monto libre: nombre y máximo.
            obj(r.cuerpo, "variable")?.let { texto(it, "name") },
            obj(r.cuerpo, "variable")?.let { numero(it, "max") }?.toLong(),
        )
    }

    /**
     * Vende entrada/s de la tanda elegida (o por [monto] libre) en efectivo. Con
     * [dni] asocia la entrada a esa identidad.
     */
    suspend fun venderEnEfectivo(
        tandaId: Long?,
        dni: String?,
        cantidad: Int = 1,
        persona: DniLeido? = null,
        monto: Long? = null,
        otroPosnet: Boolean = false,
    ): List<EntradaVendida> {
        // A free amount replaces the ticket type; see queEntrada.
        val cuerpo = buildJsonObject {
            queEntrada(this, tandaId, monto)
            // Sent only when the payment was taken on another card terminal.
            if (otroPosnet) put("payment_method", OTRO_POSNET)
            if (dni != null) put("dni", dni)
            // quantity is left out for 1.
            if (cantidad > 1) put("quantity", cantidad)
            conPersona(this, persona, dni)
        }

        // A non-2xx reply raises ApiError.
        val r = exigirOk(pedir("POST", "/staff/door/sell", cuerpo), "No se pudo vender la entrada.")
        // Several tickets come in tickets. When that list is empty, a single ticket is read from
        // data, or from an empty object if data is missing.
        val tickets = lista(r.cuerpo, "tickets").map { entradaDe(it) }
        // Sin `tickets`, la entrada viene sola en `data`.
        return tickets.ifEmpty { listOf(entradaDe(obj(r.cuerpo, "data") ?: JsonObject(emptyMap()))) }
    }

    // ------------------------------------------------------------------
    // Envases con depósito
    // ------------------------------------------------------------------

    /** Consulta un envase por su código, sin devolverlo. */
    suspend fun consultarEnvase(codigo: String): EnvaseEscaneado {
        // Checking does not return the container.
        val cuerpo = buildJsonObject {
            put("code", codigo)
        }
        // Read raw: envaseDe describes both success and failure.
        val r = pedir("POST", "/staff/envases/check", cuerpo)
        return envaseDe(r)
    }

    /**
     * Devolución de un envase por su código. [clave] es la clave de idempotencia
     * del pedido.
     */
    suspend fun devolverEnvase(codigo: String, clave: String): EnvaseEscaneado {
        // The caller's idempotency key lets a repeated return be recognised. already_processed in
        // the reply reports that case.
        val cuerpo = buildJsonObject {
            put("code", codigo)
            put("idempotency_key", clave)
        }
        // Read raw, like consultarEnvase.
        val r = pedir("POST", "/staff/envases/return", cuerpo)
        return envaseDe(r)
    }

    /**
     * Reimpresión en lote de los comprobantes de depósito de [uuids].
     */
    suspend fun reimprimirEnvases(uuids: List<String>): List<ComprobanteDeDeposito> {
        // No request is made for an empty list.
        if (uuids.isEmpty()) return emptyList()
        val cuerpo = buildJsonObject {
            // The uuids are sent as a JSON array of strings.
            put("uuids", buildJsonArray { uuids.forEach { add(JsonPrimitive(it)) } })
        }
        // A non-2xx reply raises ApiError. Otherwise each deposit becomes a receipt.
        val r = pedir("POST", "/staff/envases/reprint", cuerpo)
        return lista(exigirOk(r, "No se pudieron reimprimir los comprobantes de depósito.").cuerpo, "deposits")
            .map { comprobanteDe(it) }
    }

    /**
     * Never throws on a status. When status is missing it is "returned" for 2xx and "invalid"
     * otherwise, and the refund amount defaults to 0.0.
     */
    private fun envaseDe(r: Respuesta): EnvaseEscaneado = EnvaseEscaneado(
        bool(r.cuerpo, "success"),
        texto(r.cuerpo, "status") ?: if (r.ok) "returned" else "invalid",
        r.mensaje.orEmpty(),
        numero(r.cuerpo, "refund_amount") ?: 0.0,
        texto(r.cuerpo, "reason"),
        obj(r.cuerpo, "deposit")?.let { texto(it, "name") },
        obj(r.cuerpo, "deposit")?.let { obj(it, "event") }?.let { ev ->
            listOfNotNull(texto(ev, "name"), texto(ev, "date")).joinToString(" · ").takeIf { it.isNotBlank() }
        },
        obj(r.cuerpo, "deposit")?.let { d ->
            listOfNotNull(texto(d, "issued_at"), texto(d, "issued_by")).joinToString(" · ").takeIf { it.isNotBlank() }
        },
        // Sin depósito en la respuesta se toma como reembolsable.
        obj(r.cuerpo, "deposit")?.let { bool(it, "refundable") } ?: true,
        bool(r.cuerpo, "already_processed"),
    )

    // ------------------------------------------------------------------
    // Armado de cuerpos
    // ------------------------------------------------------------------

    /** Monto libre si hay [monto]; si no, la tanda. */
    private fun queEntrada(cuerpo: JsonObjectBuilder, tandaId: Long?, monto: Long?) {
        // monto wins: when both are given, only variable_amount is sent.
        if (monto != null) {
            cuerpo.put("variable_amount", monto)
        } else if (tandaId != null) {
            // With neither value, neither key is sent.
            cuerpo.put("event_ticket_type_id", tandaId)
        }
    }

    /**
     * Agrega los datos leídos del documento si corresponden a [dni] y traen nombre
     * o apellido. Sexo y fecha de nacimiento solo van si tienen el formato esperado.
     */
    private fun conPersona(cuerpo: JsonObjectBuilder, d: DniLeido?, dni: String?) {
        // Skipped when there is no document, when its DNI differs from the one sent (including a
        // null dni), or when both name and surname are blank.
        if (d == null || d.dni != dni || (d.nombre.isBlank() && d.apellido.isBlank())) return
        cuerpo.putJsonObject("person") {
            // Name and surname are cut to 120 characters each.
            put("name", d.nombre.take(120))
            put("surname", d.apellido.take(120))
            // Only a single M, F or X in either case, after trimming, is sent, uppercased with
            // Locale.ROOT so the device locale cannot change the letter. Example: " f " becomes
            // "F".
            d.sexo?.trim()
                ?.takeIf { Regex("^[MFXmfx]$").matches(it) }
                ?.let { put("sex", it.uppercase(Locale.ROOT)) }
            // Sent only when it has the shape two digits, slash, two digits, slash, four digits.
            // The value is not converted.
            d.nacimiento
                ?.takeIf { Regex("^\\d{2}/\\d{2}/\\d{4}$").matches(it) }
                ?.let { put("birthdate", it) }
        }
    }
}
