/*
 * Base of the tests that drive the app: one replacement of the venue's server per test JVM
 * (stubs/servidor), the server-address setting pointed at it before the app is built, the real
 * MainActivity launched by the Compose rule, and helpers to wait for texts, sign in, read the
 * printed tickets and take a PNG screenshot under target/capturas.
 */
package app.rendato.point

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.hardware.input.InputManager
import android.os.Looper
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowDialog
import stubs.servidor.ServidorDelLocal

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PruebaConServidor {
    companion object {
        /** Started once: BuildConfig reads the address when the app first loads it. */
        val servidor: ServidorDelLocal by lazy {
            ServidorDelLocal.arrancar(0).also {
                System.setProperty("rendato.api", it.api)
                System.setProperty("rendato.web", it.web)
            }
        }

        @JvmStatic @BeforeClass fun arrancarServidor() { servidor }
    }

    /**
     * The screens' coroutines take turns on the main thread, as on the device: the rule's default
     * dispatcher is unconfined, so a coroutine back from the server would go on on its I/O thread
     * and could recompose the views there. The main thread runs the turns due whenever it idles.
     */
    private val turnos = StandardTestDispatcher()

    @OptIn(ExperimentalTestApi::class)
    @get:Rule val regla = createAndroidComposeRule<MainActivity>(turnos)

    val app get() = regla.activity.application as RendaToPointApp

    @Before fun servidorComoNuevo() {
        servidor.reiniciar()
        Looper.getMainLooper().queue.addIdleHandler { turnos.scheduler.runCurrent(); true }
    }

    /** Espera hasta que se vea un nodo con ese texto (o que lo contenga). */
    fun esperar(texto: String, segundos: Long = 15) = esperar(hasText(texto, substring = true), true, segundos)

    private fun esperar(nodo: SemanticsMatcher, sinUnir: Boolean = false, segundos: Long = 15) = try {
        regla.waitUntil(segundos * 1000) {
            regla.onAllNodes(nodo, useUnmergedTree = sinUnir).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: Throwable) { captura("FALLO"); println(regla.onRoot(useUnmergedTree = true).printToString()); throw e }

    /** Toca, apenas se puede, lo que tiene ese texto (exacto, o que lo contenga). */
    fun tocar(texto: String, exacto: Boolean = false) {
        val tocable = hasText(texto, substring = !exacto) and hasClickAction() and isEnabled()
        esperar(tocable)
        val nodo = regla.onAllNodes(tocable).onFirst()
        runCatching { nodo.performScrollTo() }
        nodo.performClick()
        regla.waitForIdle()
    }

    fun escribir(etiqueta: String, texto: String) {
        val campo = hasSetTextAction() and hasText(etiqueta, substring = true)
        esperar(campo)
        regla.onAllNodes(campo).onFirst().performTextInput(texto)
    }

    fun entrar(email: String, clave: String) {
        escribir("Email", email)
        escribir("Contraseña", clave)
        tocar("Entrar")
    }

    /** Contesta con [codigo] el lector de la cámara (zxing) que la app abrió, como si lo hubiera leído. */
    fun escanear(codigo: String) {
        val actividad = shadowOf(regla.activity)
        regla.waitUntil(15_000) { actividad.peekNextStartedActivityForResult() != null }
        val pedido = actividad.nextStartedActivityForResult.intent
        actividad.receiveResult(pedido, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, codigo))
        regla.waitForIdle()
    }

    /**
     * Teclea [codigo] y Enter en [actividad] desde un lector USB: un teclado físico externo, dado
     * de alta en el InputManager y puesto en cada tecla (Robolectric no lo busca por su id).
     */
    fun teclearConLector(codigo: String, actividad: Activity = regla.activity) {
        val lector = InputDeviceBuilder.newBuilder().setId(42).setName("Lector USB").setExternal(true)
            .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build()
        shadowOf(actividad.getSystemService(InputManager::class.java)).addInputDevice(lector)
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("$codigo\n".toCharArray()).forEach {
            val tecla = KeyEvent(it.downTime, it.eventTime, it.action, it.keyCode, 0, it.metaState, lector.id, 0)
            shadowOf(tecla).setDevice(lector)
            actividad.dispatchKeyEvent(tecla)
        }
        regla.waitForIdle()
    }

    /**
     * Lee el QR de una imagen (un ticket impreso, una captura), como lo haría un lector: si no lo
     * encuentra, gira la imagen un cuarto de vuelta, porque zxing no halla algunos QR derechos.
     */
    fun leerQr(png: File): String = leerQr(BitmapFactory.decodeFile(png.path), vueltas = 0)

    private fun leerQr(img: Bitmap, vueltas: Int): String {
        val px = IntArray(img.width * img.height).also { img.getPixels(it, 0, img.width, 0, 0, img.width, img.height) }
        return try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(img.width, img.height, px)))).text
        } catch (e: NotFoundException) {
            if (vueltas == 3) throw e
            leerQr(Bitmap.createBitmap(img, 0, 0, img.width, img.height, Matrix().apply { postRotate(90f) }, false), vueltas + 1)
        }
    }

    /** Paga el QR dinámico en pantalla como el cliente: lo lee y hace POST a su dirección (la del pagador). */
    fun pagarQrEnPantalla() {
        esperar("Escaneá para pagar")
        captura("qr-a-pagar")
        val pago = URL(leerQr(File("target/capturas/qr-a-pagar.png"))).openConnection() as HttpURLConnection
        pago.requestMethod = "POST"
        check(pago.responseCode == 200) { "El pagador no pudo pagar ${pago.url}" }
    }

    /** Los tickets que la impresora de prueba escribió, en orden. */
    fun impresos(): List<File> =
        File(System.getProperty("rendato.impresiones", "target/impresiones")).listFiles()
            ?.filter { it.name.endsWith(".png") }?.sortedBy { it.name } ?: emptyList()

    /** Espera que se impriman [cuantos] tickets más que [antes], cada PNG escrito hasta su fin (IEND). */
    fun esperarImpresos(antes: Int, cuantos: Int = 1): List<File> {
        regla.waitUntil(15_000) {
            impresos().drop(antes).let { n -> n.size >= cuantos && n.all { it.readBytes().takeLast(8).take(4).toByteArray().decodeToString() == "IEND" } }
        }
        return impresos().drop(antes)
    }

    /** Dibuja la ventana de arriba (el diálogo abierto, si hay) en target/capturas/[nombre].png. */
    fun captura(nombre: String) {
        regla.waitForIdle()
        val vista = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            ?: regla.activity.window.decorView
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))
        File("target/capturas").mkdirs()
        File("target/capturas/$nombre.png").outputStream().use {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
