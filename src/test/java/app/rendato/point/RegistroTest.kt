/*
 * The log: what the app notes while it works (here the start and end of a QR charge) is
 * uploaded by Registro to the server on its own, a minute after the app started.
 */
package app.rendato.point

import org.junit.Test

class RegistroTest : PruebaConServidor() {
    @Test fun loAnotadoSubeSoloAlServidor() {
        entrar("cajero@rendato.test", "cajero123")
        tocar("Cerveza Pinta")
        tocar("QR", exacto = true)
        pagarQrEnPantalla()
        esperar("COBRADO")
        // Registro sube cada minuto: se espera hasta uno y medio.
        regla.waitUntil(90_000) {
            servidor.registros().map { "$it" }.let { subidos ->
                subidos.any { "cobro_inicio" in it && "3500" in it && "cajero@rendato.test" in it } &&
                    subidos.any { "cobro_emitido" in it }
            }
        }
    }
}
