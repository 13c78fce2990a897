/*
 * The door (Puerta) from the start, against the replacement server: the box office sells entries
 * (cash, QR, with DNI, free amount, courtesy) and registers their entry; the doorman scans tickets
 * and DNIs with the camera or types a DNI.
 */
package app.rendato.point

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import app.rendato.point.data.DniLeido
import app.rendato.point.data.Escaneo
import app.rendato.point.data.LecturaDeCodigos
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PuertaTest : PruebaConServidor() {
    private val general = "6f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b" // de Lucía Gómez, 35123456 (semilla)

    private fun boleteria() { entrar("boleteria@rendato.test", "boleteria123"); esperar("Quedan 200") }
    private fun portero() { entrar("puerta@rendato.test", "puerta123"); esperar("Buscar DNI") }
    private fun noSeVe(texto: String) =
        assertTrue("no debía verse: $texto", regla.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isEmpty())

    @Test fun vendeDosEnEfectivoYRegistraSuIngreso() {
        boleteria()
        tocar("General")
        tocar("+", exacto = true)
        val antes = impresos().size
        tocar("Efectivo")
        tocar("Ya se cobró", exacto = true)
        esperar("2 ENTRADAS VENDIDAS")
        // Un ticket por entrada, cada uno con el QR de su entrada.
        val qrs = esperarImpresos(antes, 2).map(::leerQr)
        assertEquals(2, qrs.toSet().size)
        qrs.forEach { assertTrue(it, LecturaDeCodigos.interpretar(it) is Escaneo.Entrada) }
        tocar("REGISTRAR INGRESO")
        esperar("2 ingresos registrados.")
        captura("puerta-vendidas-en-efectivo")
        qrs.forEach { assertEquals("used", runBlocking { app.api.validarEntrada(it, false) }.estado) }
        tocar("NUEVA VENTA")
        esperar("Quedan 198")
    }

    @Test fun vendePorQrPagadoPorElCliente() {
        boleteria()
        tocar("General")
        val antes = impresos().size
        tocar("QR", exacto = true)
        pagarQrEnPantalla()
        esperar("ENTRADA VENDIDA", 30)
        captura("puerta-vendida-por-qr")
        esperarImpresos(antes, 1)
        tocar("NUEVA VENTA")
        esperar("Quedan 199")
    }

    @Test fun qrSinConfirmarDaSusEntradasCuandoSeConfirma() {
        boleteria()
        tocar("General")
        tocar("QR", exacto = true)
        esperar("Escaneá para pagar")
        captura("puerta-qr-sin-pagar")
        val pagador = URL(leerQr(File("target/capturas/puerta-qr-sin-pagar.png")))
        val antes = impresos().size
        try {
            // Sin wifi se cancela el QR sin saber si se pagó; el cliente sí pagó.
            servidor.sinRed = true
            esperar("Sin conexión")
            tocar("Cancelar", exacto = true)
            esperar("COBRO CON QR SIN CONFIRMAR")
            (pagador.openConnection() as HttpURLConnection).run { requestMethod = "POST"; assertEquals(200, responseCode) }
        } finally {
            servidor.sinRed = false
        }
        // Vuelto el wifi se verifica: se confirma y sale la entrada.
        tocar("Verificar ahora")
        esperar("se confirmó: salió su ticket.")
        captura("puerta-qr-confirmado-tarde")
        assertTrue(LecturaDeCodigos.interpretar(leerQr(esperarImpresos(antes, 1)[0])) is Escaneo.Entrada)
    }

    @Test fun conDniYMontoLibreVendeSoloSiVan() {
        boleteria()
        // VIP sin DNI: no se cobra; con el DNI escaneado, se vende a su nombre.
        tocar("VIP")
        tocar("Efectivo")
        esperar("Esta entrada requiere DNI: tipealo o escanealo.")
        noSeVe("Ya se cobró")
        tocar("Escanear DNI")
        escanear("00412345678@RUIZ@TOMAS@M@40222333@A@20/07/2001@01/01/2020")
        esperar("TOMAS RUIZ")
        tocar("Efectivo")
        tocar("Ya se cobró", exacto = true)
        esperar("ENTRADA VENDIDA")
        esperar("DNI 40222333")
        tocar("NUEVA VENTA")
        // Monto libre: por encima del máximo no se cobra.
        tocar("Colaboración libre")
        escribir("Monto", "25000")
        tocar("Efectivo")
        esperar("El monto máximo es $\u00a020.000.")
        captura("puerta-monto-de-mas")
        noSeVe("Ya se cobró")
        val antes = impresos().size
        regla.onAllNodes(hasSetTextAction() and hasText("Monto")).onFirst().performTextReplacement("15000")
        tocar("Efectivo")
        tocar("Ya se cobró", exacto = true)
        esperar("ENTRADA VENDIDA")
        esperarImpresos(antes, 1)
    }

    @Test fun cortesiaDeEntradaPideLaClaveEImprime() {
        boleteria()
        tocar("General")
        tocar("Cortesía")
        tocar("REGALAR")
        esperar("Clave operativa")
        escribir("Clave operativa", "1111")
        tocar("REGALAR")
        esperar("no es correcta")
        val antes = impresos().size
        escribir("Clave operativa", "4321")
        tocar("REGALAR")
        esperar("CORTESÍA")
        captura("puerta-cortesia")
        assertTrue(LecturaDeCodigos.interpretar(leerQr(esperarImpresos(antes, 1)[0])) is Escaneo.Entrada)
    }

    @Test fun entradaEscaneadaPasaUnaVezYLoIlegibleSeMuestra() {
        portero()
        tocar("ESCANEAR")
        escanear(general)
        esperar("Entrada válida — dejá pasar")
        esperar("Lucía Gómez")
        tocar("DEJAR PASAR")
        esperar("INGRESO REGISTRADO")
        captura("puerta-ingreso-registrado")
        tocar("ESCANEAR OTRA")
        escanear(general)
        esperar("Entrada YA USADA")
        tocar("ESCANEAR OTRA")
        escanear("00412345678@G#RC!A@JU\u0007N@M@28123456@A@01/01/1990")
        esperar("LECTURA ILEGIBLE")
        esperar("G#RC!A@JUN@M")
    }

    @Test fun lecturasQueEntiendeLaPuerta() {
        // Un QR de entrada con basura delante, sin guiones o dentro de un enlace: queda el UUID limpio.
        listOf("*" + general.uppercase(), general.replace("-", ""), "https://entradas.example/e/$general?x=1")
            .forEach { assertEquals(it, Escaneo.Entrada(general), LecturaDeCodigos.interpretar(it)) }
        // Un DNI tipeado con puntos, y el PDF417 del DNI viejo (empieza con el separador).
        assertEquals(Escaneo.Documento(DniLeido("35123456", "", "", null, null, "tipeado")), LecturaDeCodigos.interpretar("35.123.456"))
        assertEquals(Escaneo.Documento(DniLeido("35123456", "LUCIA", "GOMEZ", "F", "12/03/1995", "pdf417_viejo")),
            LecturaDeCodigos.interpretar("@35123456    @A@1@GOMEZ@LUCIA@ARGENTINA@12-03-1995@F@01/01/2015@00412345678@7001"))
        // Con forma de DNI pero campos corridos (el sexo no es M, F ni X): ilegible.
        assertTrue(LecturaDeCodigos.interpretar("00412345678@GOMEZ@LUCIA@35@35123456@A@12/03/1995") is Escaneo.Ilegible)
    }

    @Test fun dniEscaneadoMuestraTodasSusEntradas() {
        portero()
        tocar("ESCANEAR")
        escanear("00412345678@GOMEZ@LUCIA@F@35123456@A@12/03/1995@01/01/2020")
        esperar("Entrada válida — dejá pasar")
        esperar("General · sin usar")
        esperar("VIP · usada")
        captura("puerta-dni-con-entradas")
        tocar("DEJAR PASAR")
        esperar("INGRESO REGISTRADO")
    }

    @Test fun dniTipeadoSinEntradaPasaYEnListaNegraNo() {
        portero()
        escribir("DNI", "30111222")
        tocar("Buscar DNI")
        esperar("LISTA NEGRA")
        // El mensaje, una vez, como detalle; la fila de la lista negra lleva el motivo y la fecha.
        esperar("Pelea en la barra · hasta 31/12/2026")
        assertEquals(1, regla.onAllNodes(hasText("pelea en la barra.", substring = true), useUnmergedTree = true).fetchSemanticsNodes().size)
        captura("puerta-lista-negra")
        noSeVe("DEJAR PASAR")
        tocar("Volver")
        escribir("DNI", "40222333")
        tocar("Buscar DNI")
        esperar("Sin entradas para este DNI")
        tocar("DEJAR PASAR SIN ENTRADA")
        esperar("INGRESO SIN ENTRADA")
        captura("puerta-sin-entrada")
    }
}
