/*
 * Holds the unconfirmed charges as a StateFlow list, loaded once from SharedPreferences when the
 * object is built and rewritten in full as one JSON array after every change. Callers observe
 * lista, while agregar and quitar edit the in-memory list first and then persist it. Reading
 * tolerates bad data: unusable entries are dropped and any parse failure gives an empty list.
 */
package app.rendato.point.data

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

/**
 * Cola de cobros sin confirmar, persistida como JSON en SharedPreferences.
 */
class CobrosSinConfirmar(context: Context) {

    private val prefs = context
        .getSharedPreferences("cobros_sin_confirmar", Context.MODE_PRIVATE)

    /**
     * leer() runs during construction and uses prefs, so prefs must be declared above this line.
     */
    private val estado = MutableStateFlow(leer())
    val lista: StateFlow<List<CobroSinConfirmar>> = estado

    fun agregar(c: CobroSinConfirmar) {
        // An entry with the same uuid is replaced and moved to the end: adding a new A to [A, B]
        // gives [B, A'].
        estado.value = estado.value.filterNot { it.uuid == c.uuid } + c
        guardar()
    }

    fun quitar(uuid: String) {
        estado.value = estado.value.filterNot { it.uuid == uuid }
        guardar()
    }

    private fun guardar() {
        val json = buildJsonArray {
            for (c in estado.value) {
                add(buildJsonObject {
                    put("uuid", c.uuid)
                    put("referencia", c.referencia)
                    // Null optional fields are left out of the object rather than written as JSON
                    // null.
                    c.orderId?.let { put("order_id", it) }
                    c.referenciaDelPago?.let { put("referencia_pago", it) }
                    put("monto", c.monto)
                    put("efectivo", c.efectivo)
                    put("detalle", c.detalle)
                    put("hora", c.hora)
                    put("tipo", c.tipo)
                })
            }
        }
        // The whole list is rewritten on each change; apply() saves in the background, and the
        // in-memory state is already updated.
        prefs.edit().putString("lista", json.toString()).apply()
    }

    private fun leer(): List<CobroSinConfirmar> = runCatching {
        // No saved key means nothing is queued yet, so the result is an empty list.
        val raw = prefs.getString("lista", null) ?: return emptyList()
        Json.parseToJsonElement(raw).jsonArray.mapNotNull { elemento ->
            val obj = comoObjeto(elemento)
            val uuid = obj?.let { texto(it, "uuid") }
            val referencia = obj?.let { texto(it, "referencia") }
            // Entries without an object, uuid or referencia are skipped; other missing fields get
            // defaults below.
            if (obj == null || uuid == null || referencia == null) return@mapNotNull null
            CobroSinConfirmar(
                uuid = uuid,
                referencia = referencia,
                orderId = texto(obj, "order_id"),
                referenciaDelPago = texto(obj, "referencia_pago"),
                monto = numero(obj, "monto") ?: 0.0,
                efectivo = numero(obj, "efectivo") ?: 0.0,
                detalle = texto(obj, "detalle") ?: "",
                hora = texto(obj, "hora") ?: "",
                tipo = texto(obj, "tipo") ?: "comanda"
            )
        }
    }.getOrDefault(emptyList())
}
