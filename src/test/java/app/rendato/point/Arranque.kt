/*
 * The start (README): the replacement of the venue's server on a loopback port, the app booted in
 * its host with the address setting pointed at it, the texts on screen printed and a screenshot
 * written to target/capturas/arranque.png. As a test, a fresh start must show the sign-in.
 */
package app.rendato.point

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onRoot
import org.junit.Test

class Arranque : PruebaConServidor() {
    @Test fun muestraElIngreso() {
        esperar("Entrar")
        println("Servidor: ${servidor.api}")
        println(regla.onRoot(useUnmergedTree = true).printToString())
        captura("arranque")
        regla.onAllNodesWithText("Contraseña").fetchSemanticsNodes().isNotEmpty().let(::check)
    }
}
