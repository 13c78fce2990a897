/*
 * The cashier (Caja) from the start: the seeded cajero signs in, finds products by category and
 * search, builds the order within the quotas and charges it by cash, "otro posnet", dynamic QR
 * (paid from the QR on screen, as the customer would), mixed cash+QR or split into comandas;
 * refunds a QR paid after its product sold out, settles an unconfirmed QR, gives a courtesy with
 * the PIN, returns a deposit container and prints the test ticket and the last ticket again.
 */
package app.rendato.point

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import app.rendato.point.ui.precioCorto
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CajaTest : PruebaConServidor() {

    private fun entrarALaCaja() {
        entrar("cajero@rendato.test", "cajero123")
        esperar("Fernet con Coca")
    }

    private fun no(texto: String) = regla.waitUntil(5_000) {
        regla.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isEmpty()
    }

    /** POST a la API del servidor, con otra sesión que la de la app. */
    private fun post(ruta: String, cuerpo: String, token: String? = null): String =
        (URL(servidor.api + ruta).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            outputStream.use { it.write(cuerpo.toByteArray()) }
            (if (responseCode < 400) inputStream else errorStream).bufferedReader().readText()
        }

    /** La comanda del ticket impreso [png], como la ve la barra en el servidor. */
    private fun enElServidor(png: File): String {
        val sesion = Json.parseToJsonElement(post("/staff/login", """{"email":"barra@rendato.test","password":"barra123"}"""))
        return post("/staff/comanda/check", """{"key":"${leerQr(png)}"}""", sesion.jsonObject["token"]!!.jsonPrimitive.content)
    }

    /** Speed (stock bajo) y un vaso con depósito, cobrados con [medio] y confirmados. */
    private fun venderConEnvase(medio: String, nombre: String): List<File> {
        entrarALaCaja()
        tocar("Speed")
        esperar("Quedan 4 de Speed en stock.")
        tocar("Vaso reutilizable")
        val antes = impresos().size
        tocar(medio)
        tocar("Ya se cobró", exacto = true)
        esperar("COBRADO")
        captura(nombre)
        val tickets = esperarImpresos(antes, 2)
        assertEquals(2, tickets.size)
        assertTrue(leerQr(tickets[1]).startsWith("ENV-"))
        return tickets
    }

    @Test fun catalogoPorCategoriaYBusquedaConCupo() {
        entrarALaCaja()
        tocar("Cervezas")
        esperar("Cerveza Pinta")
        no("Fernet con Coca")
        tocar("Todas")
        escribir("Buscar producto", "agua")
        esperar("Agua mineral")
        no("Cerveza Pinta")
        captura("caja-busqueda")
        tocar("Limpiar")
        repeat(4) { tocar("Gin Tonic Promo") }
        esperar("De Gin Tonic Promo quedan 3 esta noche: ya están todas en el pedido.")
        esperar("3× Gin Tonic Promo")
        captura("caja-cupo")
    }

    @Test fun ventaEnEfectivoConEnvase() {
        val tickets = venderConEnvase("Efectivo", "caja-efectivo")
        val comanda = enElServidor(tickets[0])
        assertTrue(comanda, "\"pending\"" in comanda && "\"Speed\"" in comanda && "\"cash\"" in comanda)
    }

    @Test fun ventaConOtroPosnet() {
        val tickets = venderConEnvase("Tarjeta", "caja-otro-posnet")
        esperar("Tarjeta (otro posnet)")
        // Asentada al precio de efectivo, el que la caja pidió pasar por el otro posnet.
        val comanda = enElServidor(tickets[0])
        assertTrue(comanda, "\"external_pos\"" in comanda && "\"paid_total\":3200" in comanda)
    }

    @Test fun ventaConQr() {
        entrarALaCaja()
        tocar("Speed")
        val antes = impresos().size
        tocar("QR", exacto = true)
        pagarQrEnPantalla()
        esperar("COBRADO")
        // El aviso de stock de la venta: quedan 3 después de vender uno.
        esperar("Quedan 3 de Speed en stock.")
        captura("caja-qr-cobrado")
        val comanda = enElServidor(esperarImpresos(antes)[0])
        assertTrue(comanda, "\"qr\"" in comanda && "\"Speed\"" in comanda)
    }

    @Test fun qrSinConfirmarSeVerificaYSaleSuTicket() {
        entrarALaCaja()
        tocar("Fernet con Coca")
        tocar("QR", exacto = true)
        esperar("Escaneá para pagar")
        captura("caja-qr-sin-pagar")
        val pagador = leerQr(File("target/capturas/caja-qr-sin-pagar.png"))
        val antes = impresos().size
        try {
            // Se corta el wifi: se cancela el QR sin poder saber si se pagó.
            servidor.sinRed = true
            esperar("Sin conexión")
            regla.onAllNodes(hasText("Cancelar") and hasClickAction() and isEnabled()).onFirst().performClick()
            esperar("COBRO CON QR SIN CONFIRMAR")
            captura("caja-qr-sin-confirmar")
            // El cliente sí pagó; vuelve el wifi.
            (URL(pagador).openConnection() as HttpURLConnection).run { requestMethod = "POST"; assertEquals(200, responseCode) }
        } finally {
            servidor.sinRed = false
        }
        tocar("Verificar ahora")
        esperar("se confirmó: salió su ticket.")
        assertTrue("Fernet con Coca" in enElServidor(esperarImpresos(antes)[0]))
        no("COBRO CON QR SIN CONFIRMAR")
    }

    /** Los botones de cobro muestran un total de millones truncado, sin perder el decimal exacto. */
    @Test fun totalEnMillones() = assertEquals("$ 2,3 M", precioCorto(2_300_000.0))

    @Test fun pagoMixtoCobraElRestoPorQr() {
        entrarALaCaja()
        tocar("Fernet con Coca")
        tocar("Cerveza Pinta")
        val antes = impresos().size
        tocar("Pago mixto")
        escribir("Recibí en efectivo", "3000")
        tocar("5.500 con QR")
        // 5.000 + 3.500 por QR, menos los 3.000 en efectivo.
        esperar("$ 5500")
        pagarQrEnPantalla()
        esperar("COBRADO")
        val comanda = enElServidor(esperarImpresos(antes)[0])
        assertTrue(comanda, "\"cash_amount\":3000" in comanda && "\"qr\"" in comanda)
    }

    @Test fun separadaEnComandasTicketDePruebaYReimpresion() {
        entrarALaCaja()
        val prueba = impresos().size
        tocar("Más")
        tocar("Ticket de prueba")
        esperar("Salió el ticket de prueba.")
        assertEquals("prueba", leerQr(esperarImpresos(prueba).single()))
        tocar("Fernet con Coca")
        tocar("Cerveza Pinta")
        tocar("Vaso reutilizable")
        tocar("Separar")
        val antes = impresos().size
        tocar("Efectivo")
        tocar("Ya se cobró", exacto = true)
        esperar("3 COMANDAS")
        captura("caja-separada")
        val originales = esperarImpresos(antes, 4)
        val claves = originales.map(::leerQr)
        assertEquals(4, claves.distinct().size)
        tocar("Nueva venta")
        tocar("Más")
        tocar("Reimprimir el último")
        // El comprobante de depósito vuelve del servidor como reimpresión: mismo QR, otro título.
        val copias = esperarImpresos(antes + 4, 4)
        assertEquals(claves, copias.map(::leerQr))
        val envase = claves.indexOfFirst { it.startsWith("ENV-") }
        assertTrue(!originales[envase].readBytes().contentEquals(copias[envase].readBytes()))
    }

    @Test fun qrPagadoConElProductoAgotadoSeDevuelve() {
        entrarALaCaja()
        tocar("Gin Tonic Promo")
        tocar("QR", exacto = true)
        esperar("Escaneá para pagar")
        // Mientras tanto, otra venta se lleva los 3 que quedaban.
        runBlocking {
            val gin = app.catalogo.productos.value!!.first { it.nombre == "Gin Tonic Promo" }
            app.api.comandasEnEfectivo(mapOf(gin to 3), false)
        }
        pagarQrEnPantalla()
        esperar("COBRO RECHAZADO")
        esperar("se agotó")
        captura("caja-rechazado")
        tocar("6.000 al cliente")
        esperar("Devuelto:")
    }

    @Test fun cortesiaPideLaClaveRechazaLaIncorrectaEImprime() {
        entrarALaCaja()
        tocar("Fernet con Coca")
        tocar("Cortesía")
        tocar("REGALAR", exacto = true)
        esperar("hace falta la clave de cortesías")
        escribir("Clave operativa", "1111")
        tocar("REGALAR", exacto = true)
        esperar("La clave de cortesías no es correcta.")
        val antes = impresos().size
        escribir("Clave operativa", "4321")
        tocar("REGALAR", exacto = true)
        esperar("CORTESÍA")
        captura("caja-cortesia")
        esperarImpresos(antes)
    }

    @Test fun envaseSeDevuelveUnaVez() {
        entrarALaCaja()
        tocar("Más")
        tocar("Devolver envase")
        tocar("ESCANEAR EL COMPROBANTE")
        escanear("ENV-DEMO0001")
        tocar("RECIBÍ EL ENVASE")
        esperar("DEVOLVÉ")
        tocar("OTRO ENVASE")
        escanear("ENV-DEMO0001")
        esperar("YA DEVUELTO")
        captura("caja-envase-ya-devuelto")
    }
}
