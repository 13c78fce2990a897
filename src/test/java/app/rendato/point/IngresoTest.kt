/*
 * Sign-in: the login screen against the replacement server, the session kept on the device,
 * "Cerrar cuenta" in the account menu, and an expired session (401) taking the app back to sign-in.
 */
package app.rendato.point

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextClearance
import app.rendato.point.data.Sesion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class IngresoTest : PruebaConServidor() {

    @Test fun entraQuedaGuardadaYSale() {
        tocar("Entrar", exacto = true)
        esperar("Completá el email y la contraseña.")
        entrar("cajero@rendato.test", "mala")
        esperar("Email o clave incorrectos.")
        captura("ingreso-clave-mala")
        regla.onAllNodes(hasSetTextAction() and hasText("Contraseña", substring = true)).onFirst().performTextClearance()
        escribir("Contraseña", "cajero123")
        tocar("Entrar", exacto = true)
        esperar("Carla Caja")
        captura("ingreso-adentro")
        // Al reabrir la app, la sesión se lee de lo guardado.
        assertEquals("cajero@rendato.test", Sesion(app).actual.value?.email)
        tocar("Cta.")
        tocar("Cerrar cuenta")
        esperar("Contraseña")
        assertNull(Sesion(app).actual.value)
    }

    @Test fun sesionVencidaVuelveAlIngresoConElMotivo() {
        entrar("cajero@rendato.test", "cajero123")
        esperar("Carla Caja")
        servidor.reiniciar()   // el servidor olvida los tokens: la próxima llamada da 401
        tocar("Imprimir resumen")
        esperar("Tu sesión venció. Volvé a iniciar sesión.")
        esperar("Contraseña")
        captura("ingreso-vencida")
        assertNull(app.sesion.actual.value)
    }
}
