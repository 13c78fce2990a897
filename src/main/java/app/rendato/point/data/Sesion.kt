/*
 * Keeps the logged-in staff member in SharedPreferences and mirrors it in a StateFlow, so
 * observers see login, puesto changes and logout. guardar writes and publishes the session,
 * actualizarPuesto patches one field, and cerrar wipes only the "sesion" file, so the barra in
 * "equipo" outlives logout.
 */
package app.rendato.point.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Sesión de staff guardada en SharedPreferences: token, nombre, email, roles y puesto. */
class Sesion(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("sesion", Context.MODE_PRIVATE)
    private val prefsDelEquipo: SharedPreferences =
        context.getSharedPreferences("equipo", Context.MODE_PRIVATE)

    val token: String? get() = prefs.getString("token", null)

    private fun leer(): Staff? {
        // A session exists only when a token is stored; missing fields then fall back to empty
        // strings or an empty list.
        if (token == null) return null
        return Staff(
            nombre = prefs.getString("nombre", "") ?: "",
            email = prefs.getString("email", "") ?: "",
            roles = prefs.getStringSet("roles", emptySet())?.toList() ?: emptyList(),
            puesto = prefs.getString("puesto", null),
        )
    }

    /** Staff de la sesión en curso. Empieza leyendo lo guardado, para no perder la sesión al
     *  reabrir la app. */
    private val _actual = MutableStateFlow(leer())
    val actual: StateFlow<Staff?> = _actual

    fun guardar(token: String, staff: Staff) {
        prefs.edit {
            putString("token", token)
            putString("nombre", staff.nombre)
            putString("email", staff.email)
            // Roles are stored as a set, so duplicates collapse and their order is not kept on
            // reload.
            putStringSet("roles", staff.roles.toSet())
            putString("puesto", staff.puesto)
        }
        // A new session starts with no leftover close reason.
        motivoDelCierre = null
        _actual.value = staff
    }

    /** Cambia solo el puesto; el token y el resto de la sesión quedan. */
    fun actualizarPuesto(puesto: String) {
        prefs.edit { putString("puesto", puesto) }
        // With no one logged in the value stays null, though the puesto is still written to
        // storage.
        _actual.value = _actual.value?.copy(puesto = puesto)
    }

    /** La barra elegida en este equipo (SharedPreferences "equipo"); no se borra al cerrar sesión. */
    var barraElegida: Barra?
        get() {
            val id = prefsDelEquipo.getLong("barra_id", 0L)
            // Zero, the default when nothing is saved, or a negative id means no barra is chosen.
            if (id <= 0L) return null
            return Barra(id, prefsDelEquipo.getString("barra_nombre", "") ?: "")
        }
        set(v) { prefsDelEquipo
            .edit { if (v == null) { remove("barra_id"); remove("barra_nombre") }
                else { putLong("barra_id", v.id); putString("barra_nombre", v.nombre) } } }

    /** Motivo del último cierre, en memoria; se limpia al guardar una sesión nueva. */
    var motivoDelCierre: String? = null
        private set

    fun cerrar(motivo: String? = null) {
        prefs.edit { clear() }
        motivoDelCierre = motivo
        _actual.value = null
    }
}
