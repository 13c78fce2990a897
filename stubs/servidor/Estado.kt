/*
 * Stand-in for the venue's staff server: the state behind every route that data/Api.kt calls,
 * kept in memory and seeded from semilla.json. Each route reads what was sent before (sessions,
 * sales, charges, QR orders, redeemed units, used tickets, deposits) and answers with the fields,
 * status codes and `status` words that Api reads.
 */
package stubs.servidor

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID

class Resp(val codigo: Int, val cuerpo: JsonObject)

private class Rechazo(val r: Resp) : Exception()

internal fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray(v.map(::js))
    else -> JsonPrimitive(v.toString())
}

internal fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.associate { (k, v) -> k to js(v) })
internal fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
internal fun JsonObject.n(k: String) = s(k)?.toDoubleOrNull()
internal fun JsonObject.b(k: String) = s(k) == "true"
internal fun JsonObject.l(k: String) = (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

private fun plata(d: Double) = "$ " + String.format(Locale.forLanguageTag("es-AR"), "%,d", Math.round(d))
private fun txt(d: Double) = if (d == Math.floor(d)) d.toLong().toString() else String.format(Locale.ROOT, "%.2f", d)
private fun LocalDateTime.f(patron: String) = format(DateTimeFormatter.ofPattern(patron))
private const val ISO = "yyyy-MM-dd'T'HH:mm:ss"
private val NOMBRES = mapOf("cash" to "Efectivo", "qr" to "QR", "point" to "Posnet", "external_pos" to "Otro posnet")
private val PUESTOS = mapOf("cajero" to "Caja", "bartender" to "Barra", "portero" to "Puerta", "boleteria" to "Boletería")

private class Persona(val email: String, val clave: String, val nombre: String, val puesto: String, val roles: List<String>)
private class Barra(val id: Long, val nombre: String)
private class Prod(
    val id: Long, val nombre: String, val digital: Double, val efectivo: Double, val categoria: String?,
    val imagen: String?, val envase: Boolean, val cupoTotal: Int?, var cupo: Int?, var stock: Int?, val stockBajo: Int?,
)
private class Linea(val id: Long, val p: Prod, val cantidad: Int, val subtotal: Double) { var entregadas = 0 }
private class Deposito(val uuid: String, val clave: String, val p: Prod, val monto: Double, val reintegro: Boolean, val cajero: Persona?, val hora: LocalDateTime) {
    var devuelto: LocalDateTime? = null
    var claveDev: String? = null
}
private class Comanda(val clave: String, val lineas: List<Linea>, val metodo: String, val efectivo: Double, val cajero: Persona?, val hora: LocalDateTime, val depositos: List<Deposito>) {
    var devuelta = false
    var canje: Triple<LocalDateTime, String, String>? = null
}
private class Tanda(val id: Long, val nombre: String, val precio: Double, var quedan: Int?, val membresia: String?, val conDni: Boolean)
private data class Venta(val tanda: Tanda?, val nombre: String, val precio: Double, val cantidad: Int, val dni: String?, val titular: String?)
private class Entrada(val qr: String, val tanda: String, val membresia: String?, val dni: String?, val titular: String?, val monto: Double) {
    var usada: LocalDateTime? = null
    var usadaPor: String? = null
    var devuelta = false
}
private class Unidad(val id: Long, val p: Prod) { var consumida = false }
private class Carrito(val clave: String, val estado: String, val unidades: List<Unidad>)
private class Cobro(val uuid: String, val ref: String, val por: Persona, val pedido: JsonObject, val monto: Double, val efectivo: Double, val canal: String) {
    /** pendiente → pagado → emitido | rechazado; cancelado; devuelto. */
    var estado = "pendiente"
    var respuesta: Resp? = null
    var claveDev: String? = null
    var comandas: List<Comanda> = emptyList()
    var entradas: List<Entrada> = emptyList()
}
private class Orden(val id: String, val cobro: Cobro, val vence: Long) { var estado = "esperando" }
/** Un movimiento del resumen: [aCaja] es lo que suma (o resta) al total de su [canal]. */
private class Mov(val por: String, val seccion: String, val etiqueta: String, val monto: Double, val cuenta: Int, val canal: String?, val aCaja: Double)

class Estado(semilla: JsonObject, private val web: String) {
    private val azar = SecureRandom()
    private var sec = 1000L
    private val local = semilla.s("local") ?: "RendaTo"
    private val evento = semilla["evento"] as? JsonObject ?: obj()
    private val eventoJson = obj("name" to evento.s("nombre"), "date" to evento.s("fecha"), "active" to (evento.s("activo") != "false"))
    private val qrHabilitado = semilla.s("qr_habilitado") != "false"
    private val claveCortesias = semilla.s("clave_cortesias")
    private val claveResumen = semilla.s("clave_resumen")
    private val venceQr = semilla.n("qr_vence_en")?.toLong() ?: 600L
    private val personal = semilla.l("personal").map {
        Persona(it.s("email")!!, it.s("clave")!!, it.s("nombre")!!, it.s("puesto").orEmpty(),
            (it["roles"] as? JsonArray)?.mapNotNull { r -> (r as? JsonPrimitive)?.content } ?: emptyList())
    }
    private val barras = semilla.l("barras").map { Barra(it.n("id")!!.toLong(), it.s("nombre")!!) }
    private val productos = semilla.l("productos").associate {
        val id = it.n("id")!!.toLong()
        id to Prod(id, it.s("nombre")!!, it.n("digital")!!, it.n("efectivo") ?: it.n("digital")!!, it.s("categoria"), it.s("imagen"),
            it.b("envase"), it.n("cupo")?.toInt(), it.n("cupo")?.toInt(), it.n("stock")?.toInt(), it.n("stock_bajo")?.toInt())
    }
    private val tandas = semilla.l("tandas").associate {
        val id = it.n("id")!!.toLong()
        id to Tanda(id, it.s("nombre")!!, it.n("precio")!!, it.n("quedan")?.toInt(), it.s("membresia"), it.b("con_dni"))
    }
    private val libre = semilla["entrada_libre"] as? JsonObject
    private val personas = semilla.l("personas").associate { it.s("dni")!! to (it.s("nombre")!! to it.s("nacimiento")) }.toMutableMap()
    private val bloqueados = semilla.l("lista_negra").associateBy { it.s("dni")!! }
    private val sesiones = mutableMapOf<String, Persona>()
    private val comandas = mutableMapOf<String, Comanda>()
    private val depositos = mutableMapOf<String, Deposito>()
    private val entradas = mutableMapOf<String, Entrada>()
    private val carritos = mutableMapOf<String, Carrito>()
    private val cobros = mutableMapOf<String, Cobro>()
    private val ordenes = mutableMapOf<String, Orden>()
    private val ingresos = mutableMapOf<String, LocalDateTime>()
    private val sinEntrada = mutableSetOf<String>()
    private val canjes = mutableMapOf<String, Resp>()
    private val movs = mutableListOf<Mov>()
    /** Lo que subió la app con enviarRegistros y reportarTerminal. */
    val registros = mutableListOf<JsonObject>()
    val terminales = mutableMapOf<String, JsonObject>()

    init {
        semilla.l("comandas").forEach { k ->
            emitirComandas(null, pedidoDe(k.l("items").map { obj("product_id" to it["producto"], "quantity" to it["cantidad"]) }), "cash", 0.0, false, k.s("clave"))
        }
        semilla.l("depositos").forEach {
            val p = productos.getValue(it.n("producto")!!.toLong())
            depositos[it.s("clave")!!] = Deposito(uuid(), it.s("clave")!!, p, p.efectivo, true, null, LocalDateTime.now().minusHours(1))
        }
        semilla.l("carritos").forEach { k ->
            carritos[k.s("clave")!!] = Carrito(k.s("clave")!!, k.s("estado") ?: "approved", k.l("items").flatMap {
                val p = productos.getValue(it.n("producto")!!.toLong())
                List(it.n("cantidad")?.toInt() ?: 1) { Unidad(++sec, p) }
            })
        }
        semilla.l("entradas").forEach {
            val t = tandas.getValue(it.n("tanda")!!.toLong())
            val dni = it.s("dni")
            val e = Entrada(it.s("qr")!!.lowercase(), t.nombre, t.membresia, dni, dni?.let { d -> personas[d]?.first }, t.precio)
            if (it.b("usada")) {
                e.usada = LocalDateTime.now().minusMinutes(40); e.usadaPor = "Puerta"
                dni?.let { d -> ingresos[d] = e.usada!! }
            }
            entradas[e.qr] = e
        }
    }

    fun tieneFoto(url: String?) = url != null && productos.values.any { it.imagen == url }

    // ---- HTTP: una llamada a /api ----

    fun atender(m: String, ruta: String, q: Map<String, String>, c: JsonObject, token: String?, pinResumen: String?): Resp = try {
        if (m == "POST" && ruta == "/staff/login") login(c)
        else {
            val yo = token?.let { sesiones[it] } ?: falla(401, "Tu sesión venció. Volvé a iniciar sesión.")
            rutear(m, ruta, q, c, yo, pinResumen)
        }
    } catch (e: Rechazo) { e.r }

    private fun rutear(m: String, ruta: String, q: Map<String, String>, c: JsonObject, yo: Persona, pin: String?): Resp {
        val p = ruta.removePrefix("/staff/").split("/")
        return when {
            m == "GET" && ruta == "/staff/me" -> ok("staff" to staffJson(yo), "bar_choice" to
                if (puedeSer(yo, "bartender")) obj("required" to (barraFija(yo) == null), "bars" to barrasJson()) else null)
            m == "GET" && ruta == "/staff/products" -> {
                puede(yo, "cajero")
                ok("event" to eventoJson, "data" to productos.values.map(::productoJson))
            }
            m == "POST" && ruta == "/staff/comanda" -> venderComanda(yo, c, false)
            m == "POST" && ruta == "/staff/comanda/split" -> venderComanda(yo, c, true)
            m == "POST" && ruta == "/staff/point/charges" -> crearCobro(yo, c)
            m == "POST" && p.size == 4 && p[0] == "point" && p[1] == "charges" ->
                accionCobro(cobros[p[2]] ?: falla(404, "Ese cobro no existe."), p[3], c)
            m == "POST" && ruta == "/staff/point/terminal" -> terminal(yo, c)
            m == "POST" && ruta == "/staff/point/logs" -> {
                val lote = c.l("entries")
                registros += lote.map { JsonObject(it + obj("serial" to c.s("serial"), "staff" to yo.email)) }
                ok("stored" to lote.size)
            }
            m == "GET" && ruta == "/staff/qr/status" -> ok("enabled" to qrHabilitado)
            m == "POST" && ruta == "/staff/qr/orders" -> crearOrden(c)
            p.size in 3..4 && p[0] == "qr" && p[1] == "orders" -> accionOrden(m, p.getOrNull(3), p[2], q["reference"] ?: c.s("reference"))
            m == "POST" && ruta == "/staff/comanda/check" -> { puede(yo, "bartender"); revisar(c.s("key").orEmpty().trim()) }
            m == "POST" && ruta == "/staff/comanda/redeem" -> canjear(yo, c)
            m == "GET" && p.size == 3 && p[0] == "cart" && p[1] == "show" -> {
                puede(yo, "bartender")
                carritoJson(carritos[p[2]] ?: falla(404, "No se encontraron las consumiciones."))
            }
            m == "POST" && ruta == "/staff/redeem" -> despacharCarrito(yo, c, null)
            m == "POST" && ruta == "/staff/redeem-item" -> despacharCarrito(yo, c, c.n("digital_product_id")?.toLong() ?: -1L)
            m == "POST" && ruta == "/staff/validate-ticket" -> validarEntrada(yo, c)
            m == "POST" && ruta == "/staff/validate-dni" -> validarDni(yo, c)
            m == "POST" && ruta == "/staff/door/enter-without-ticket" -> ingresarSinEntrada(yo, c)
            m == "GET" && ruta == "/staff/door/ticket-types" -> {
                puede(yo, "boleteria", "portero")
                ok("event" to eventoJson, "point_enabled" to true,
                    "data" to tandas.values.map {
                        obj("id" to it.id, "name" to it.nombre, "price" to it.precio, "remaining" to it.quedan,
                            "membership" to it.membresia, "requires_dni" to it.conDni)
                    },
                    "variable" to libre?.let { obj("name" to it.s("nombre"), "max" to it.n("maximo")) })
            }
            m == "POST" && ruta == "/staff/door/sell" -> {
                puede(yo, "boleteria")
                val metodo = if (c.s("payment_method") == "external_pos") "external_pos" else "cash"
                Resp(201, obj("tickets" to emitirEntradas(yo, ventaDe(c), metodo).map(::entradaJson)))
            }
            m == "POST" && ruta == "/staff/envases/check" -> envase(yo, c, false)
            m == "POST" && ruta == "/staff/envases/return" -> envase(yo, c, true)
            m == "POST" && ruta == "/staff/envases/reprint" -> {
                puede(yo, "cajero")
                val uuids = (c["uuids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
                ok("deposits" to depositos.values.filter { it.uuid in uuids }.map { depositoJson(it, true) })
            }
            m == "POST" && ruta == "/staff/courtesies" -> cortesia(yo, c)
            m == "GET" && ruta == "/staff/summary" -> resumen(yo, pin)
            else -> Resp(404, obj("message" to "No existe la ruta $m $ruta."))
        }
    }

    // ---- comunes ----

    private fun ok(vararg p: Pair<String, Any?>) = Resp(200, obj(*p))
    private fun falla(codigo: Int, mensaje: String?, vararg extra: Pair<String, Any?>): Nothing =
        throw Rechazo(Resp(codigo, obj("message" to mensaje, *extra)))
    private fun uuid() = UUID.randomUUID().toString()
    private fun codigo(prefijo: String) = prefijo + "-" + (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[azar.nextInt(32)] }.joinToString("")
    private fun puedeSer(yo: Persona, vararg roles: String) = "admin" in yo.roles || roles.any { it in yo.roles }
    private fun puede(yo: Persona, vararg roles: String) {
        if (!puedeSer(yo, *roles)) falla(403, "Tu usuario no tiene el puesto de ${roles.joinToString(" ni ") { PUESTOS[it] ?: it }}.")
    }
    private fun cobrado(yo: Persona, seccion: String, metodo: String, monto: Double, cuenta: Int) {
        movs += Mov(yo.email, seccion, NOMBRES[metodo] ?: metodo, monto, cuenta, metodo, monto)
    }
    private fun staffJson(yo: Persona) = obj("name" to yo.nombre, "email" to yo.email, "roles" to yo.roles, "workspace_name" to yo.puesto)
    private fun barrasJson() = barras.map { obj("id" to it.id, "name" to it.nombre) }
    private fun barraFija(yo: Persona) = barras.firstOrNull { it.nombre == yo.puesto }
    private fun avisoStock(p: Prod): String? {
        val stock = p.stock ?: return null
        if (stock > (p.stockBajo ?: return null)) return null
        return if (stock <= 0) "${p.nombre}: sin stock." else "Quedan $stock de ${p.nombre} en stock."
    }
    private fun avisos(ps: List<Prod>) = ps.distinct().mapNotNull { p -> avisoStock(p)?.let { obj("product" to p.nombre, "message" to it) } }

    private fun login(c: JsonObject): Resp {
        val email = c.s("email").orEmpty().trim()
        val clave = c.s("password").orEmpty()
        if (email.isBlank() || clave.isBlank()) falla(422, "Completá el email y la clave.")
        val yo = personal.firstOrNull { it.email.equals(email, true) && it.clave == clave } ?: falla(401, "Email o clave incorrectos.")
        val token = uuid().replace("-", "") + uuid().replace("-", "")
        sesiones[token] = yo
        return ok("token" to token, "staff" to staffJson(yo))
    }

    private fun terminal(yo: Persona, c: JsonObject): Resp {
        val serial = c.s("serial").orEmpty()
        terminales[serial] = JsonObject(c + obj("staff" to yo.email))
        val problema = if (puedeSer(yo, "cajero")) null else "El equipo ${c.s("equipo").orEmpty()} no tiene una caja asignada para ${yo.nombre}."
        return ok("data" to obj("serial" to serial, "problem" to problema))
    }

    // ---- caja: carta, comandas, depósitos ----

    private fun productoJson(p: Prod) = obj(
        "id" to p.id, "name" to p.nombre, "digital_price" to p.digital, "cash_price" to p.efectivo,
        "category_name" to p.categoria, "image" to p.imagen, "stock_warning" to avisoStock(p),
        "kind" to if (p.envase) "envase" else "producto",
        "quota" to p.cupo?.let {
            obj("remaining" to it, "limit" to p.cupoTotal,
                "message" to if (it <= 0) "${p.nombre} se agotó: se vendieron las ${p.cupoTotal} de esta noche." else null)
        },
    )

    private fun pedidoDe(items: List<JsonObject>): List<Pair<Prod, Int>> {
        val pedido = items.map {
            (productos[it.n("product_id")?.toLong()] ?: falla(422, "Ese producto ya no está en la carta.")) to (it.n("quantity")?.toInt() ?: 1)
        }
        if (pedido.isEmpty() || pedido.any { it.second <= 0 }) falla(422, "El pedido está vacío.")
        pedido.forEach { (p, q) ->
            val quedan = p.cupo
            if (quedan != null && q > quedan) falla(422,
                if (quedan <= 0) "${p.nombre} se agotó: no quedan unidades esta noche." else "De ${p.nombre} quedan $quedan esta noche.",
                "status" to "quota_exceeded")
        }
        return pedido
    }

    /** Asienta la venta: baja cupo y stock, arma las comandas y sus comprobantes de depósito. */
    private fun emitirComandas(yo: Persona?, pedido: List<Pair<Prod, Int>>, metodo: String, efectivo: Double, separar: Boolean, clave: String? = null): List<Comanda> {
        val cortesia = metodo == "courtesy"
        pedido.forEach { (p, q) -> p.cupo = p.cupo?.minus(q); p.stock = p.stock?.minus(q) }
        // Otro posnet se cobra al precio de efectivo, como lo muestra la caja.
        val precio = { p: Prod -> if (cortesia) 0.0 else if (metodo == "cash" || metodo == "external_pos") p.efectivo else p.digital }
        val hora = LocalDateTime.now()
        val hechas = (if (separar) pedido.map { listOf(it) } else listOf(pedido)).mapIndexed { i, grupo ->
            val deps = grupo.filter { it.first.envase }.flatMap { (p, q) ->
                List(q) { Deposito(uuid(), codigo("ENV"), p, precio(p), !cortesia, yo, hora) }
            }
            Comanda(clave ?: codigo("CMD"), grupo.map { (p, q) -> Linea(++sec, p, q, precio(p) * q) }, metodo, if (i == 0) efectivo else 0.0, yo, hora, deps)
        }
        hechas.forEach { k -> comandas[k.clave] = k; k.depositos.forEach { depositos[it.clave] = it } }
        if (yo != null) {
            val deps = hechas.flatMap { it.depositos }
            val regalo = pedido.filter { !it.first.envase }
            if (cortesia) movs += Mov(yo.email, "Cortesías", "Productos", regalo.sumOf { (p, q) -> p.digital * q }, regalo.sumOf { it.second }, null, 0.0)
            else {
                if (efectivo > 0) cobrado(yo, "Comandas", "cash", efectivo, 1)
                cobrado(yo, "Comandas", metodo, hechas.sumOf { k -> k.lineas.sumOf { it.subtotal } } - efectivo, hechas.size)
            }
            if (deps.isNotEmpty() && !cortesia) movs += Mov(yo.email, "Depósitos", "Cobrados", deps.sumOf { it.monto }, deps.size, null, 0.0)
        }
        return hechas
    }

    private fun comandaJson(k: Comanda): JsonObject {
        val total = k.lineas.filter { !it.p.envase }.sumOf { it.subtotal }
        val deps = k.lineas.filter { it.p.envase }.sumOf { it.subtotal }
        return obj(
            "key" to k.clave, "total" to total, "deposit_total" to deps, "paid_total" to total + deps, "cash_amount" to k.efectivo,
            "products" to k.lineas.map {
                obj("id" to it.id, "name" to it.p.nombre, "quantity" to it.cantidad, "delivered" to it.entregadas,
                    "subtotal" to it.subtotal, "is_deposit" to it.p.envase)
            },
            "business" to local, "event" to evento.s("nombre"), "cashier" to k.cajero?.nombre, "payment_method" to k.metodo,
            "paid_at" to k.hora.f("yyyy-MM-dd HH:mm:ss"), "payment_station" to k.cajero?.puesto,
            "deposits" to k.depositos.map { depositoJson(it) },
        )
    }

    private fun depositoJson(d: Deposito, reimpresion: Boolean = false) = obj(
        "uuid" to d.uuid, "key" to d.clave, "name" to d.p.nombre, "amount" to d.monto, "refundable" to d.reintegro,
        "title" to "COMPROBANTE DE DEPÓSITO", "event" to evento.s("nombre"), "event_date" to evento.s("fecha"), "business" to local,
        "issued_at" to d.hora.f("dd/MM HH:mm"), "cashier" to d.cajero?.nombre, "payment_station" to d.cajero?.puesto, "reprint" to reimpresion,
        "legend" to listOf(
            if (d.reintegro) "Devolvé el envase en la caja con este comprobante y te reintegramos ${plata(d.monto)}."
            else "Envase sin cargo: devolvelo en la caja al irte.",
        ),
    )

    private fun venderComanda(yo: Persona, c: JsonObject, separar: Boolean): Resp {
        puede(yo, "cajero")
        val pedido = pedidoDe(c.l("items"))
        val metodo = if (c.s("payment_method") == "external_pos") "external_pos" else "cash"
        val hechas = emitirComandas(yo, pedido, metodo, 0.0, separar).map(::comandaJson)
        return Resp(201, obj("data" to if (separar) hechas else hechas[0], "stock_warnings" to avisos(pedido.map { it.first })))
    }

    private fun envaseJson(d: Deposito) = obj(
        "name" to d.p.nombre, "event" to obj("name" to evento.s("nombre"), "date" to evento.s("fecha")),
        "issued_at" to d.hora.f("dd/MM HH:mm"), "issued_by" to d.cajero?.nombre, "refundable" to d.reintegro,
    )

    private fun envase(yo: Persona, c: JsonObject, devolver: Boolean): Resp {
        puede(yo, "cajero")
        val code = c.s("code").orEmpty().trim()
        val d = depositos[code] ?: return Resp(404, obj("success" to false, "status" to "invalid",
            "reason" to if (code in comandas) "is_comanda" else null,
            "message" to if (code in comandas) "Es la comanda, no el comprobante del envase." else "No es un comprobante de depósito de este local."))
        val monto = if (d.reintegro) d.monto else 0.0
        val ya = d.devuelto
        if (ya != null) {
            if (devolver && c.s("idempotency_key") == d.claveDev) {
                return ok("success" to true, "status" to "returned", "already_processed" to true, "refund_amount" to monto, "deposit" to envaseJson(d))
            }
            return Resp(409, obj("success" to false, "status" to "already_returned",
                "message" to "Este envase ya se devolvió a las ${ya.f("HH:mm")}.", "deposit" to envaseJson(d)))
        }
        val mensaje = if (monto > 0) "Devolvé ${plata(monto)} en efectivo." else "Era sin cargo: no tiene reintegro."
        if (!devolver) return ok("success" to true, "status" to "refundable", "refund_amount" to monto, "message" to mensaje, "deposit" to envaseJson(d))
        d.devuelto = LocalDateTime.now()
        d.claveDev = c.s("idempotency_key")
        movs += Mov(yo.email, "Depósitos", "Devueltos", monto, 1, "cash", -monto)
        return ok("success" to true, "status" to "returned", "refund_amount" to monto, "message" to mensaje, "deposit" to envaseJson(d))
    }

    // ---- cobros digitales (Point y QR) ----

    private fun crearCobro(yo: Persona, c: JsonObject): Resp {
        val canal = if (c.s("channel") == "qr") "qr" else "point"
        val (monto, efectivo, detalle) = if (c.s("purpose") == "entrada") {
            puede(yo, "boleteria")
            val v = ventaDe(c)
            Triple(v.precio * v.cantidad, 0.0, "${v.cantidad}× ${v.nombre}")
        } else {
            puede(yo, "cajero")
            val pedido = pedidoDe(c.l("items"))
            val total = pedido.sumOf { (p, q) -> p.digital * q }
            val cash = c.n("cash_amount") ?: 0.0
            if (cash < 0 || cash >= total) falla(422, "Con ${plata(cash)} en efectivo cubre todo: cobralo en efectivo.")
            Triple(total - cash, cash, pedido.joinToString(", ") { (p, q) -> "$q× ${p.nombre}" })
        }
        val cobro = Cobro(uuid(), "RT-" + (1_000_000_000L + azar.nextInt(1_000_000_000)), yo, c, monto, efectivo, canal)
        cobros[cobro.uuid] = cobro
        return Resp(201, obj("data" to obj("uuid" to cobro.uuid, "amount" to txt(monto), "external_reference" to cobro.ref, "description" to detalle)))
    }

    private fun accionCobro(cobro: Cobro, accion: String, c: JsonObject): Resp = when (accion) {
        "cancel" -> if (cobro.estado == "pendiente" || cobro.estado == "cancelado") {
            cobro.estado = "cancelado"
            ordenes.values.filter { it.cobro === cobro && it.estado == "esperando" }.forEach { it.estado = "terminado" }
            ok("message" to "Cobro cancelado.")
        } else Resp(409, obj("message" to "Mercado Pago ya tiene un pago aprobado de este cobro."))
        "confirm" -> {
            // El posnet informa el pago con su referencia.
            if (cobro.estado == "pendiente" && c.s("payment_reference") != null) cobro.estado = "pagado"
            confirmar(cobro)
        }
        "refund" -> devolver(cobro, c.s("idempotency_key"))
        else -> falla(404, "No existe esa acción.")
    }

    private fun confirmar(cobro: Cobro): Resp {
        cobro.respuesta?.let { return it }
        return when (cobro.estado) {
            "pendiente" -> Resp(202, obj("status" to "pending", "message" to "Mercado Pago todavía no informa el pago."))
            "cancelado" -> Resp(410, obj("status" to "cancelled", "message" to "El cobro se canceló: no hay pago.", "can_refund" to false))
            else -> try {
                emitir(cobro)
            } catch (e: Rechazo) {
                cobro.estado = "rechazado"
                Resp(409, obj("status" to "not_issued", "can_refund" to true,
                    "message" to "No se pudo emitir: ${e.r.cuerpo.s("message")} El pago quedó aprobado: devolvéselo al cliente."))
            }.also { cobro.respuesta = it }
        }
    }

    /** El cobro pagado se vuelve comandas o entradas, revisando de nuevo cupos y entradas que quedan. */
    private fun emitir(cobro: Cobro): Resp {
        val c = cobro.pedido
        val datos = obj("uuid" to cobro.uuid, "amount" to txt(cobro.monto), "external_reference" to cobro.ref)
        val r = if (c.s("purpose") == "entrada") {
            cobro.entradas = emitirEntradas(cobro.por, ventaDe(c), cobro.canal)
            ok("type" to "entrada", "data" to datos, "tickets" to cobro.entradas.map(::entradaJson))
        } else {
            val pedido = pedidoDe(c.l("items"))
            cobro.comandas = emitirComandas(cobro.por, pedido, cobro.canal, cobro.efectivo, c.b("split"))
            ok("type" to "comanda", "data" to JsonObject(datos + obj("stock_warnings" to avisos(pedido.map { it.first }))),
                "comandas" to cobro.comandas.map(::comandaJson))
        }
        cobro.estado = "emitido"
        return r
    }

    private fun devolver(cobro: Cobro, clave: String?): Resp {
        if (cobro.estado == "devuelto") {
            if (clave != null && clave == cobro.claveDev) return ok("message" to "Ya estaba devuelto.")
            falla(409, "Ese cobro ya se devolvió.")
        }
        if (cobro.estado !in setOf("pagado", "emitido", "rechazado")) falla(422, "Ese cobro no tiene un pago aprobado: no hay nada que devolver.")
        val emitido = cobro.estado == "emitido"
        cobro.comandas.forEach { it.devuelta = true }
        cobro.entradas.forEach { it.devuelta = true }
        cobro.estado = "devuelto"
        cobro.claveDev = clave
        movs += Mov(cobro.por.email, "Devoluciones", NOMBRES.getValue(cobro.canal), cobro.monto, 1, cobro.canal, if (emitido) -cobro.monto else 0.0)
        return ok("message" to "Devolvimos ${plata(cobro.monto)} al cliente por Mercado Pago.")
    }

    private fun crearOrden(c: JsonObject): Resp {
        val cobro = cobros.values.firstOrNull { it.ref == c.s("reference") } ?: falla(404, "No hay un cobro con esa referencia.")
        if (cobro.estado != "pendiente") falla(409, "Ese cobro ya no está pendiente.")
        val o = Orden("ORD-" + (1_000_000_000L + azar.nextInt(1_000_000_000)), cobro, System.currentTimeMillis() + venceQr * 1000)
        ordenes[o.id] = o
        return Resp(201, obj("data" to obj("order_id" to o.id, "qr_data" to "$web/pagador/qr/${o.id}", "amount" to txt(cobro.monto), "expires_in" to venceQr)))
    }

    private fun estadoDe(o: Orden): String {
        if (o.estado == "esperando" && System.currentTimeMillis() > o.vence) o.estado = "terminado"
        return o.estado
    }

    private fun accionOrden(m: String, accion: String?, id: String, referencia: String?): Resp {
        val o = ordenes[id]?.takeIf { referencia == null || it.cobro.ref == referencia } ?: falla(404, "Esa orden de QR no existe.")
        return when {
            m == "GET" && accion == null -> ok("data" to obj("order_id" to o.id, "estado" to estadoDe(o)))
            m == "POST" && accion == "confirm" -> when (estadoDe(o)) {
                "pagado" -> confirmar(o.cobro)
                "esperando" -> Resp(202, obj("status" to "pending", "message" to "Mercado Pago todavía no informa el pago."))
                else -> Resp(410, obj("status" to "expired", "message" to "El QR se canceló o venció sin que lo paguen.", "can_refund" to false))
            }
            m == "POST" && accion == "cancel" -> if (estadoDe(o) == "pagado") Resp(409, obj("message" to "El QR ya está pago."))
                else { o.estado = "terminado"; ok("message" to "QR cancelado.") }
            else -> falla(404, "No existe esa acción.")
        }
    }

    /** El lado del que paga: paga una orden de QR abierta. */
    fun pagar(id: String): Resp {
        val o = ordenes[id] ?: return Resp(404, obj("ok" to false, "message" to "No existe la orden $id."))
        return when (estadoDe(o)) {
            "esperando" -> {
                // No money moves here: opening this order marks it and its still-pending charge as
                // paid, while a real Mercado Pago QR is paid by the customer through Mercado Pago.
                o.estado = "pagado"
                if (o.cobro.estado == "pendiente") o.cobro.estado = "pagado"
                ok("ok" to true, "message" to "Pagaste ${plata(o.cobro.monto)}.")
            }
            "pagado" -> Resp(409, obj("ok" to false, "message" to "Esa orden ya está paga."))
            else -> Resp(410, obj("ok" to false, "message" to "Esa orden se canceló o venció."))
        }
    }

    // ---- barra ----

    private fun barraPara(yo: Persona, c: JsonObject): Barra {
        val id = c.n("point_of_sale_id")?.toLong()
        if (id != null) return barras.firstOrNull { it.id == id }
            ?: falla(422, "Esa barra no existe: elegí otra.", "status" to "invalid_bar", "bars" to barrasJson())
        return barraFija(yo) ?: falla(422, "Elegí de qué barra sale lo que despachás: el stock se descuenta de esa barra.",
            "status" to "bar_required", "bars" to barrasJson())
    }

    private fun otroCodigo(clave: String): Resp = when {
        clave in carritos -> ok("status" to "is_cart", "success" to false, "cart_key" to clave)
        clave.lowercase() in entradas -> ok("status" to "is_ticket", "success" to false, "message" to "Es el QR de una entrada: se escanea en la puerta.")
        clave in depositos -> ok("status" to "is_deposit", "success" to false, "message" to "Es un comprobante de depósito: el envase se devuelve en la caja.")
        else -> Resp(404, obj("status" to "invalid", "success" to false, "message" to "Esa comanda no existe."))
    }

    private fun yaCanjeada(k: Comanda): Resp {
        val (cuando, barra, quien) = k.canje!!
        return ok("status" to "already_redeemed", "success" to false, "message" to "Esta comanda ya se canjeó.", "bar" to barra,
            "data" to comandaJson(k),
            "redeemed" to obj("at" to cuando.f("HH:mm"), "date" to cuando.f("dd/MM"),
                "minutes_ago" to ChronoUnit.MINUTES.between(cuando, LocalDateTime.now()), "bar" to barra, "by" to quien))
    }

    private fun revisar(clave: String): Resp {
        val k = comandas[clave] ?: return otroCodigo(clave)
        return when {
            k.devuelta -> ok("status" to "refunded", "success" to false, "message" to "La compra fue devuelta.", "data" to comandaJson(k))
            k.lineas.all { it.entregadas >= it.cantidad } -> yaCanjeada(k)
            else -> ok("status" to "pending", "success" to true, "data" to comandaJson(k))
        }
    }

    private fun canjear(yo: Persona, c: JsonObject): Resp {
        puede(yo, "bartender")
        val idem = c.s("idempotency_key")
        idem?.let { canjes[it] }?.let { return it }
        val clave = c.s("key").orEmpty().trim()
        val k = comandas[clave] ?: return otroCodigo(clave)
        if (k.devuelta) return revisar(clave)
        val barra = barraPara(yo, c)
        val pendientes = k.lineas.filter { it.entregadas < it.cantidad }
        if (pendientes.isEmpty()) return yaCanjeada(k)
        val itemId = c.n("item_id")?.toLong()
        val ahora = if (itemId == null) pendientes.map { it to it.cantidad - it.entregadas }
            else listOf((pendientes.firstOrNull { it.id == itemId }
                ?: falla(422, "Ese producto ya se entregó o no es de esta comanda.", "status" to "invalid_item")) to 1)
        ahora.forEach { (l, n) -> l.entregadas += n }
        k.canje = Triple(LocalDateTime.now(), barra.nombre, yo.nombre)
        val resta = k.lineas.any { it.entregadas < it.cantidad }
        val r = ok("status" to if (resta) "partial" else "redeemed", "success" to true, "bar" to barra.nombre, "data" to comandaJson(k),
            "delivered_now" to ahora.map { (l, n) -> obj("name" to l.p.nombre, "quantity" to n) },
            "stock_warnings" to avisos(ahora.map { it.first.p }))
        idem?.let { canjes[it] = r }
        return r
    }

    private fun carritoJson(k: Carrito) = ok("key" to k.clave, "state" to k.estado, "refund" to null,
        "products" to k.unidades.map { obj("digital_product_id" to it.id, "product_name" to it.p.nombre, "consumed" to it.consumida) })

    private fun despacharCarrito(yo: Persona, c: JsonObject, unidad: Long?): Resp {
        puede(yo, "bartender")
        val k = carritos[c.s("key")] ?: return Resp(404, obj("ok" to false, "status" to "not_found", "message" to "No se encontraron las consumiciones."))
        if (k.estado !in setOf("approved", "invitation")) return Resp(422, obj("ok" to false, "status" to "not_redeemable"))
        val barra = barraPara(yo, c)
        val quedan = k.unidades.filter { !it.consumida && (unidad == null || it.id == unidad) }
        if (quedan.isEmpty()) return Resp(409, obj("ok" to false, "status" to "already_consumed",
            "message" to if (unidad == null) "Ya se entregó todo lo de este QR." else "Esa consumición ya se entregó."))
        val hoy = if (unidad == null) quedan else quedan.take(1)
        hoy.forEach { it.consumida = true }
        return ok("ok" to true, "bar" to barra.nombre,
            "items" to hoy.groupBy { it.p }.map { (p, us) -> obj("name" to p.nombre, "qty" to us.size) },
            "stock_warnings" to avisos(hoy.map { it.p }))
    }

    // ---- puerta ----

    private fun dniDe(s: String?) = s?.filter(Char::isDigit)?.trimStart('0')?.takeIf { it.isNotEmpty() }

    private fun nombreDe(c: JsonObject, dni: String?): String? {
        val p = c["person"] as? JsonObject
        val leido = p?.let { listOfNotNull(it.s("name"), it.s("surname")).joinToString(" ").trim() }?.takeIf { it.isNotBlank() }
        if (dni != null && leido != null && dni !in personas) personas[dni] = leido to p.s("birthdate")
        return leido ?: dni?.let { personas[it]?.first }
    }

    private fun edad(dni: String?): Int? = dni?.let { personas[it]?.second }?.let {
        runCatching { Period.between(LocalDate.parse(it, DateTimeFormatter.ofPattern("dd/MM/yyyy")), LocalDate.now()).years }.getOrNull()
    }

    private fun ventaDe(c: JsonObject): Venta {
        val dni = dniDe(c.s("dni"))
        val cantidad = c.n("quantity")?.toInt() ?: 1
        if (cantidad !in 1..20) falla(422, "Se venden de 1 a 20 entradas por vez.")
        bloqueados[dni]?.let { falla(422, it.s("mensaje"), "status" to "blacklist") }
        val titular = nombreDe(c, dni)
        val monto = c.n("variable_amount")
        if (monto != null) {
            val maximo = libre?.n("maximo") ?: 0.0
            if (monto < 1 || monto > maximo) falla(422, "El monto libre va de $ 1 a ${plata(maximo)}.", "status" to "invalid_amount")
            return Venta(null, libre?.s("nombre") ?: "Entrada", monto, cantidad, dni, titular)
        }
        val t = tandas[c.n("event_ticket_type_id")?.toLong()] ?: falla(422, "Elegí qué entrada vendés.")
        if (t.conDni && dni == null) falla(422, "La entrada ${t.nombre} se vende con DNI.", "status" to "dni_required")
        t.quedan?.let { if (cantidad > it) falla(422, if (it <= 0) "${t.nombre} está agotada." else "De ${t.nombre} quedan $it.", "status" to "sold_out") }
        return Venta(t, t.nombre, t.precio, cantidad, dni, titular)
    }

    private fun emitirEntradas(yo: Persona?, v: Venta, metodo: String): List<Entrada> {
        val cortesia = metodo == "courtesy"
        v.tanda?.let { it.quedan = it.quedan?.minus(v.cantidad) }
        val hechas = List(v.cantidad) { Entrada(uuid(), v.nombre, v.tanda?.membresia, v.dni, v.titular, if (cortesia) 0.0 else v.precio) }
        hechas.forEach { entradas[it.qr] = it }
        if (yo != null) {
            if (cortesia) movs += Mov(yo.email, "Cortesías", "Entradas", v.precio * v.cantidad, v.cantidad, null, 0.0)
            else cobrado(yo, "Entradas", metodo, v.precio * v.cantidad, v.cantidad)
        }
        return hechas
    }

    private fun entradaJson(e: Entrada) = obj("dni" to e.dni, "name" to e.titular, "ticket_type" to e.tanda,
        "amount_paid" to e.monto, "qr_key" to e.qr, "event" to evento.s("nombre"))

    private fun ticketJson(e: Entrada) = obj(
        "qr_key" to e.qr, "holder_name" to e.titular, "dni" to e.dni, "age" to edad(e.dni), "ticket_type" to e.tanda,
        "event_name" to evento.s("nombre"), "membership" to e.membresia, "companions_missing" to 0,
        "used_at" to e.usada?.f(ISO), "used_by" to e.usadaPor,
        "refund" to if (e.devuelta) obj("mensaje" to "Entrada DEVUELTA: se reintegró el pago.") else null,
    )

    private fun validarEntrada(yo: Persona, c: JsonObject): Resp {
        puede(yo, "portero", "boleteria")
        val e = entradas[c.s("qr_key").orEmpty().trim().lowercase()]
            ?: return Resp(404, obj("ok" to false, "status" to "invalid", "message" to "QR inválido o inexistente"))
        val t = ticketJson(e)
        val bloqueo = e.dni?.let { bloqueados[it] }
        return when {
            bloqueo != null -> ok("ok" to false, "status" to "blacklist", "message" to bloqueo.s("mensaje"), "ticket" to t, "blacklist" to bloqueo)
            e.devuelta -> ok("ok" to false, "status" to "refunded", "ticket" to t, "refund" to t["refund"])
            e.usada != null -> ok("ok" to false, "status" to "used", "message" to "Entrada YA USADA", "ticket" to t)
            else -> {
                val entra = c.b("commit")
                if (entra) {
                    val ahora = LocalDateTime.now()
                    e.usada = ahora; e.usadaPor = yo.nombre
                    e.dni?.let { ingresos[it] = ahora }
                }
                ok("ok" to true, "status" to "valid", "message" to if (entra) "Ingreso registrado." else "Entrada válida.", "ticket" to t)
            }
        }
    }

    private fun validarDni(yo: Persona, c: JsonObject): Resp {
        puede(yo, "portero", "boleteria")
        val dni = dniDe(c.s("dni")) ?: return Resp(422, obj("ok" to false, "status" to "invalid", "message" to "DNI inválido."))
        val tickets = entradas.values.filter { it.dni == dni }
        return ok("ok" to true, "dni" to dni, "name" to (nombreDe(c, dni) ?: tickets.firstNotNullOfOrNull { it.titular }),
            "age" to edad(dni), "tickets" to tickets.map(::ticketJson), "blacklist" to bloqueados[dni],
            "entered_at" to ingresos[dni]?.f(ISO), "entered_without_ticket" to (dni in sinEntrada))
    }

    private fun ingresarSinEntrada(yo: Persona, c: JsonObject): Resp {
        puede(yo, "portero")
        val dni = dniDe(c.s("dni")) ?: falla(422, "DNI inválido.", "status" to "invalid")
        val persona = obj("name" to nombreDe(c, dni), "age" to edad(dni))
        bloqueados[dni]?.let { return Resp(422, obj("status" to "blacklist", "message" to it.s("mensaje"), "blacklist" to it, "person" to persona)) }
        ingresos[dni]?.let {
            return Resp(409, obj("status" to "already_entered", "message" to "Ya entró esta noche a las ${it.f("HH:mm")}.",
                "entered_at" to it.f(ISO), "person" to persona))
        }
        val ahora = LocalDateTime.now()
        ingresos[dni] = ahora
        sinEntrada += dni
        return ok("status" to "entered", "message" to "Ingreso registrado sin entrada.", "entered_at" to ahora.f(ISO), "person" to persona)
    }

    // ---- cortesías y resumen ----

    private fun cortesia(yo: Persona, c: JsonObject): Resp {
        val entrada = c.s("kind") == "entrada"
        puede(yo, if (entrada) "boleteria" else "cajero")
        claveCortesias?.let { clave ->
            val pin = c.s("pin") ?: falla(403, "Para regalar hace falta la clave de cortesías.", "status" to "pin_required")
            if (pin != clave) falla(403, "La clave de cortesías no es correcta.", "status" to "pin_invalid")
        }
        val invitado = c.s("guest_name")?.trim()?.takeIf { it.isNotBlank() }
        val base = obj("issued_by" to yo.nombre, "issued_at" to LocalDateTime.now().f("HH:mm"), "guest_name" to invitado, "event" to evento.s("nombre"))
        val data = if (entrada) {
            val v = ventaDe(JsonObject(c - "quantity" - "variable_amount")).let { it.copy(cantidad = 1, titular = it.titular ?: invitado) }
            val e = emitirEntradas(yo, v, "courtesy")[0]
            JsonObject(base + entradaJson(e) + obj("kind" to "entrada", "items" to listOf(obj("name" to e.tanda, "quantity" to 1)), "value" to v.precio))
        } else {
            val pedido = pedidoDe(c.l("items"))
            val k = emitirComandas(yo, pedido, "courtesy", 0.0, false)[0]
            JsonObject(base + obj("kind" to "productos", "key" to k.clave,
                "items" to pedido.map { (p, q) -> obj("name" to p.nombre, "quantity" to q) },
                "value" to pedido.filter { !it.first.envase }.sumOf { (p, q) -> p.digital * q }, "deposits" to k.depositos.map { depositoJson(it) }))
        }
        return Resp(201, obj("data" to data))
    }

    private fun resumen(yo: Persona, pin: String?): Resp {
        claveResumen?.let { clave ->
            if (pin == null) falla(403, "Para imprimir el resumen hace falta la clave del resumen.", "status" to "summary_pin_required")
            if (pin != clave) falla(403, "La clave del resumen no es correcta.", "status" to "summary_pin_invalid")
        }
        val mios = movs.filter { it.por == yo.email }
        val secciones = mios.groupBy { it.seccion }.map { (titulo, ms) ->
            obj("title" to titulo,
                "lines" to ms.groupBy { it.etiqueta }.map { (et, xs) -> obj("label" to et, "count" to xs.sumOf { it.cuenta }, "amount" to xs.sumOf { it.monto }) },
                "total" to if (titulo == "Comandas" || titulo == "Entradas") ms.sumOf { it.monto } else null)
        }
        val canal = { k: String -> mios.filter { it.canal == k }.sumOf { it.aCaja } }
        val regalos = mios.filter { it.seccion == "Cortesías" }
        val aDevolver = cobros.values.filter { it.por === yo && it.estado == "rechazado" }
        return ok("event" to eventoJson, "user" to yo.nombre, "generated_at" to LocalDateTime.now().f("dd/MM/yyyy HH:mm"),
            "sections" to secciones,
            "totals" to obj("cash_to_hand" to canal("cash"), "qr" to canal("qr"), "point" to canal("point"), "other" to canal("external_pos"),
                "free_count" to regalos.sumOf { it.cuenta }, "courtesy" to regalos.sumOf { it.monto }),
            "to_refund" to obj("count" to aDevolver.size, "amount" to aDevolver.sumOf { it.monto }))
    }
}
