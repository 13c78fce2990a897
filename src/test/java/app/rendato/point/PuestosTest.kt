/*
 * Posts by role: the tabs each seeded account sees after signing in (admin all three,
 * cajero only Caja with no tab row, portero and boletería the Puerta, no post role the notice).
 */
package app.rendato.point

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Test

class PuestosTest : PruebaConServidor() {

    private fun pestanas() = regla.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }

    private fun hay(texto: String) = regla.onAllNodes(hasText(texto)).fetchSemanticsNodes().isNotEmpty()

    private fun entraComo(email: String, clave: String, nombre: String) {
        entrar(email, clave)
        esperar(nombre)
    }

    @Test fun adminVeLosTresPuestos() {
        entraComo("admin@rendato.test", "admin123", "Ana Admin")
        assertEquals(listOf("Caja", "Barra", "Puerta"), pestanas())
        tocar("Puerta", exacto = true)
        esperar("Validar ingreso")
        captura("puestos-admin")
    }

    @Test fun cadaRolVeSuPuesto() {
        entraComo("cajero@rendato.test", "cajero123", "Carla Caja")
        esperar("Buscar producto")
        assertEquals(emptyList<String>(), pestanas())
        app.sesion.cerrar()
        // El portero valida y no vende; la boletería vende y no valida.
        entraComo("puerta@rendato.test", "puerta123", "Pablo Puerta")
        esperar("ESCANEAR")
        assertEquals(listOf(false, emptyList<String>()), listOf(hay("Cobrar con"), pestanas()))
        app.sesion.cerrar()
        entraComo("boleteria@rendato.test", "boleteria123", "Belén Boletería")
        esperar("Cobrar con")
        assertEquals(listOf(false, false), listOf(hay("ESCANEAR"), hay("Validar ingreso")))
        app.sesion.cerrar()
        entraComo("oficina@rendato.test", "oficina123", "Olga Oficina")
        esperar("Tu usuario no tiene un puesto")
        captura("puestos-sin-puesto")
    }
}
