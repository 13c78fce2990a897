/*
 * The shift summary: "Imprimir resumen" asks the summary PIN the server wants, refuses a
 * wrong one with the server's reason, and prints the ticket with the server's figures.
 */
package app.rendato.point

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextClearance
import kotlinx.coroutines.runBlocking
import org.junit.Test

class ResumenTest : PruebaConServidor() {

    @Test fun pideLaClaveYImprime() {
        entrar("cajero@rendato.test", "cajero123")
        esperar("Carla Caja")
        // Una venta en efectivo hecha por la app, para que el resumen tenga cifras.
        regla.waitUntil(15_000) { app.catalogo.productos.value != null }
        val fernet = app.catalogo.productos.value!!.first { it.nombre == "Fernet con Coca" }
        runBlocking { app.api.comandasEnEfectivo(mapOf(fernet to 2), false) }
        tocar("Imprimir resumen")
        esperar("hace falta la clave que configuró el encargado")
        escribir("Clave", "1111")
        tocar("Imprimir", exacto = true)
        esperar("La clave del resumen no es correcta.")
        captura("resumen-clave-mala")
        regla.onAllNodes(hasSetTextAction() and hasText("Clave")).onFirst().performTextClearance()
        val antes = impresos().size
        escribir("Clave", "2468")
        tocar("Imprimir", exacto = true)
        esperar("Resumen impreso.")
        captura("resumen-impreso")
        println("Resumen: " + esperarImpresos(antes).single())
    }
}
