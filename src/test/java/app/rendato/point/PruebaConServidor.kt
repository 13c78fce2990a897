/*
 * Base of the job tests: one replacement of the venue's server per test JVM (stubs/servidor), the
 * server-address setting pointed at it before the app is built, the real MainActivity launched by
 * the Compose rule, and helpers to wait for texts, sign in, read the printed tickets and take a
 * PNG screenshot under target/capturas.
 */
package app.rendato.point

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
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

    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    val app get() = regla.activity.application as RendaToPointApp

    @Before fun servidorComoNuevo() = servidor.reiniciar()

    /** Espera hasta que se vea un nodo con ese texto (o que lo contenga). */
    fun esperar(texto: String, segundos: Long = 15) {
        regla.waitUntil(segundos * 1000) {
            regla.onAllNodes(hasText(texto, substring = true), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun tocar(texto: String) {
        esperar(texto)
        regla.onAllNodes(hasText(texto, substring = true)).onFirst().performClick()
        regla.waitForIdle()
    }

    fun escribir(etiqueta: String, texto: String) {
        esperar(etiqueta)
        regla.onAllNodes(hasSetTextAction() and hasText(etiqueta, substring = true)).onFirst()
            .performTextInput(texto)
    }

    fun entrar(email: String, clave: String) {
        escribir("Email", email)
        escribir("Contraseña", clave)
        tocar("Entrar")
    }

    /** Los tickets que la impresora de prueba escribió, en orden. */
    fun impresos(): List<File> =
        File(System.getProperty("rendato.impresiones", "target/impresiones")).listFiles()
            ?.filter { it.name.endsWith(".png") }?.sortedBy { it.name } ?: emptyList()

    /** Espera que se impriman [cuantos] tickets más que [antes]. */
    fun esperarImpresos(antes: Int, cuantos: Int = 1): List<File> {
        regla.waitUntil(15_000) { impresos().size >= antes + cuantos }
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
