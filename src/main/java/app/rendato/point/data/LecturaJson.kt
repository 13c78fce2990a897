/*
 * The JSON readers of Modelos.kt in plain-call form, texto(obj, k), as Api and CobrosSinConfirmar
 * call them. They live apart because each has the same JVM signature as its extension there.
 */
package app.rendato.point.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal fun texto(o: JsonObject, k: String) = o.texto(k)
internal fun numero(o: JsonObject, k: String) = o.numero(k)
internal fun bool(o: JsonObject, k: String) = o.bool(k)
internal fun obj(o: JsonObject, k: String) = o.obj(k)
internal fun lista(o: JsonObject, k: String) = o.lista(k)
internal fun comoObjeto(e: JsonElement) = e.comoObjeto()
internal fun comoLista(e: JsonElement) = e.comoLista()
