/*
 * Turns decoded JSON objects into the app's order, line-item, ticket and deposit-receipt models.
 * Every read goes through texto, which takes a primitive's content as text, so numero also
 * accepts numbers sent as strings such as "12.5", and bool is true for both the literal true and
 * the string "true". Missing or wrongly typed keys never throw: they become null, empty lists or
 * the fixed defaults in each builder. comandaDe is the entry point for an order: it calls lineasDe
 * for the items and comprobanteDe once per deposit node, and none of these functions keep state.
 */
package app.rendato.point.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

// --- Funciones de extracción (JSON → modelos) -----

/** Lee el string en la clave [k] del objeto. Ausente, no primitivo o JSON `null` → null. */
internal fun JsonObject.texto(k: String): String? =
    (this[k] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

/** Lee el número (como Double) en la clave [k], o null. */
internal fun JsonObject.numero(k: String): Double? = texto(k)?.toDoubleOrNull()

/** Lee el bool en la clave [k] (true solo si el valor es "true"). */
internal fun JsonObject.bool(k: String): Boolean = texto(k) == "true"

/** Sub-objeto en la clave [k], o null. */
internal fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject

/** Lista de sub-objetos en la clave [k]. Si no hay array → emptyList(). */
internal fun JsonObject.lista(k: String): List<JsonObject> =
    (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

/** El elemento como objeto, o null si no lo es. */
internal fun JsonElement.comoObjeto(): JsonObject? = runCatching { jsonObject }.getOrNull()

/** El elemento como lista de elementos (o vacía si no es un array). */
internal fun JsonElement.comoLista(): List<JsonElement> =
    runCatching { jsonArray.toList() }.getOrDefault(emptyList())

/** Mensajes de los avisos de stock de [json]. */
internal fun avisosDe(json: JsonObject): List<String> =
    json.lista("stock_warnings").mapNotNull { it.texto("message") }

/** Desglose por artículo de [json]. */
internal fun lineasDe(json: JsonObject) = json.lista("products").map { p ->
    LineaComanda(
        nombre = p.texto("name").orEmpty(),
        cantidad = p.numero("quantity")?.toInt() ?: 1,
        subtotal = p.numero("subtotal") ?: 0.0,
        deposito = p.bool("is_deposit"),
    )
}

/** Entrada vendida desde su nodo. */
internal fun entradaDe(json: JsonObject) = EntradaVendida(
    dni = json.texto("dni")?.takeIf { it.isNotBlank() },
    titular = json.texto("name"), tanda = json.texto("ticket_type"),
    monto = json.numero("amount_paid") ?: 0.0,
    qr = json.texto("qr_key"), evento = json.texto("event"),
)

/** Un comprobante de depósito desde su nodo. */
internal fun comprobanteDe(json: JsonObject): ComprobanteDeDeposito {
    // Missing uuid, key and name become empty strings rather than null. A missing title falls back
    // to the fixed heading. legend keeps only primitive entries, so nested objects are dropped,
    // and a legend that is not an array yields an empty list.
    return ComprobanteDeDeposito(
        uuid = json.texto("uuid").orEmpty(),
        key = json.texto("key").orEmpty(),
        nombre = json.texto("name").orEmpty(),
        monto = json.numero("amount") ?: 0.0,
        conReintegro = json.bool("refundable"),
        titulo = json.texto("title") ?: "COMPROBANTE DE DEPÓSITO",
        evento = json.texto("event"), fechaEvento = json.texto("event_date"),
        boliche = json.texto("business"), hora = json.texto("issued_at"),
        cajero = json.texto("cashier"), caja = json.texto("payment_station"),
        reimpresion = json.bool("reprint"),
        leyenda = (json["legend"]?.comoLista() ?: emptyList()).mapNotNull { (it as? JsonPrimitive)?.content },
    )
}

/** Una comanda desde su nodo. */
internal fun comandaDe(json: JsonObject): Comanda {
    // A missing or non-numeric total counts as 0.0.
    val total = json.numero("total") ?: 0.0
    // This is held in a local because it feeds both depositos and the pagado fallback below.
    val depositos = json.numero("deposit_total") ?: 0.0
    // When paid_total is absent, the paid amount is rebuilt as total plus deposits. For example,
    // total 1500 with deposit_total 200 gives 1700. A missing payment_method is recorded as
    // "cash".
    return Comanda(
        key = json.texto("key").orEmpty(),
        total = total,
        lineas = lineasDe(json),
        boliche = json.texto("business"),
        evento = json.texto("event"),
        cajero = json.texto("cashier"),
        metodo = json.texto("payment_method") ?: "cash",
        hora = json.texto("paid_at"),
        caja = json.texto("payment_station"),
        efectivo = json.numero("cash_amount") ?: 0.0,
        depositos = depositos,
        pagado = json.numero("paid_total") ?: (total + depositos),
        comprobantes = json.lista("deposits").map { comprobanteDe(it) }, // detalle por depósito
    )
}
