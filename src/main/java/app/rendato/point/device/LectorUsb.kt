/*
 * Captures the text an external keyboard-type barcode scanner types and hands each complete code
 * to the most recently registered listener. Characters collect in a shared buffer; Enter or Tab
 * delivers them at once, and otherwise a timer on the main looper delivers them 250 ms after the
 * last key. That same main-looper handler receives input-device callbacks once vigilar starts, so
 * conectado is kept current there. The tecla method also sets conectado on the first scanner key
 * it sees.
 */
package app.rendato.point.device

import android.content.Context
import android.hardware.input.InputManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Atrapa lo que escribe un lector de códigos de barras USB que el sistema ve como un teclado.
 * La vista le pasa cada tecla a [tecla]; lo leído se entrega al cerrar con Enter o Tab, o tras
 * una pausa sin teclas nuevas. Con [vigilar] se sigue además si hay un lector conectado.
 */
object LectorUsb {

    // Sin teclas nuevas durante este tiempo, lo leído se entrega.
    private const val PAUSA_MS = 250L

    // Largo mínimo de lo leído cuando se entrega por pausa, para no levantar "códigos" de
    // lecturas que nada tienen que ver.
    private const val MINIMO_SIN_ENTER = 6

    /**
     * Only the last element receives codes. Removal goes by equality, so soltar needs the same
     * lambda instance that was registered.
     */
    private val oyentes = mutableListOf<(String) -> Unit>()
    /**
     * Characters gathered since the last delivery; every delivery empties it, even when the text
     * is too short to hand over.
     */
    private val leido = StringBuilder()
    private val reloj = Handler(Looper.getMainLooper())
    /**
     * Non-null while watching devices, which also keeps vigilar from registering the listener
     * twice.
     */
    private var manager: InputManager? = null

    /** Si hay algún lector externo de teclado conectado. */
    var conectado by mutableStateOf(false)
        private set

    /** Registra un oyente. Solo el último agregado recibe las lecturas. */
    fun escuchar(oyente: (String) -> Unit) {
        // Removing first moves an already registered listener to the end without duplicating it,
        // so it becomes the active one.
        oyentes.remove(oyente)
        oyentes.add(oyente)
    }

    fun soltar(oyente: (String) -> Unit) {
        oyentes.remove(oyente)
        // With nobody left, the pending timer and partial text are dropped so a later listener
        // does not get stale characters.
        if (oyentes.isEmpty()) {
            reloj.removeCallbacks(entregarPorPausa)
            leido.clear()
        }
    }

    /**
     * Procesa una tecla si viene de un lector externo y hay alguien escuchando: acumula lo
     * imprimible y entrega lo leído con Enter o Tab. Devuelve true si consumió el evento.
     */
    fun tecla(e: KeyEvent): Boolean {
        // Returning false lets the view handle system keys and keys from ordinary devices as
        // usual.
        if (e.isSystem || !esLector(e.device)) return false
        conectado = true
        // With no listener, even scanner keys pass through unconsumed.
        if (oyentes.isEmpty()) return false
        when (e.action) {
            KeyEvent.ACTION_DOWN -> {
                when (e.keyCode) {
                    // Enter o Tab cierran la lectura sin esperar la pausa.
                    KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER,
                    KeyEvent.KEYCODE_TAB,
                    -> entregar(minimo = 1)
                    else -> {
                        val unicode = e.getUnicodeChar(e.metaState)
                        // A value of 0 means the key produces no character; the COMBINING_ACCENT
                        // bit marks dead keys, which are skipped.
                        if (unicode > 0 && (unicode and KeyCharacterMap.COMBINING_ACCENT) == 0) {
                            leido.appendCodePoint(unicode)
                            // Restarting the timer on each key keeps pushing delivery back, so it
                            // fires 250 ms after the last key.
                            reloj.removeCallbacks(entregarPorPausa)
                            reloj.postDelayed(entregarPorPausa, PAUSA_MS)
                        }
                    }
                }
            }
            // Algunos scanners mandan el código como MULTIPLE (todo el texto de un saque).
            KeyEvent.ACTION_MULTIPLE -> if (e.keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                e.characters?.let(leido::append)
                reloj.removeCallbacks(entregarPorPausa)
                reloj.postDelayed(entregarPorPausa, PAUSA_MS)
            }
            else -> Unit
        }
        // Every scanner event is consumed, including ACTION_UP, so none reaches the view.
        return true
    }

    /**
     * Delivery after a pause needs 6 characters: "12345" is discarded, while "123456" is handed
     * over.
     */
    private val entregarPorPausa = Runnable { entregar(minimo = MINIMO_SIN_ENTER) }

    private fun entregar(minimo: Int) {
        // Cancelling here keeps an Enter delivery from being followed by a second delivery when
        // the pause timer fires.
        reloj.removeCallbacks(entregarPorPausa)
        // Only spaces, LF and CR are trimmed; an Enter on an empty buffer yields "", which fails
        // minimo 1 and goes nowhere.
        val codigo = leido.toString().trim(' ', '\n', '\r')
        leido.clear()
        if (codigo.length >= minimo) oyentes.lastOrNull()?.invoke(codigo)
    }

    // ── Vigilancia de los dispositivos de entrada conectados ──────────

    /** Empieza a seguir las altas, bajas y cambios de dispositivos para mantener [conectado]. */
    fun vigilar(contexto: Context) {
        if (manager != null) return
        val im = contexto.getSystemService(Context.INPUT_SERVICE) as InputManager
        im.registerInputDeviceListener(cambios, reloj)
        manager = im
        // Sets the initial state, since the listener only reports later changes.
        revisar()
    }

    fun dejarDeVigilar() {
        manager?.unregisterInputDeviceListener(cambios)
        manager = null
    }

    private val cambios = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = revisar()
        override fun onInputDeviceRemoved(deviceId: Int) = revisar()
        override fun onInputDeviceChanged(deviceId: Int) = revisar()
    }

    private fun revisar() {
        conectado = InputDevice.getDeviceIds().any { esLector(InputDevice.getDevice(it)) }
    }

    /**
     * A scanner must be a physical, non-virtual keyboard source that is also external.
     */
    private fun esLector(d: InputDevice?): Boolean {
        // Los dispositivos virtuales no son hardware físico.
        val teclado = d != null && !d.isVirtual && d.supportsSource(InputDevice.SOURCE_KEYBOARD)
        // Desde Android 10 el dispositivo declara si es externo; antes se toma el tipo de teclado.
        val esExterno = if (d == null) false else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) d.isExternal else d.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC
        return teclado && esExterno
    }
}
