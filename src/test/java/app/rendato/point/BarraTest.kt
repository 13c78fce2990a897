/*
 * The bar (Barra) from the start: a bartender whose workspace needs the bar choice picks it, then
 * scans comandas sold at the Caja (camera or USB reader) and online carts, and dispatches them.
 */
package app.rendato.point

import android.content.Context
import app.rendato.point.data.Barra
import app.rendato.point.device.CapturaConLinterna
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BarraTest : PruebaConServidor() {

    /** Vende en la caja, por la Api de la app y como cajero, y devuelve la clave de la comanda. */
    private fun vendidaEnCaja(producto: Long): String = runBlocking {
        app.api.login("cajero@rendato.test", "cajero123")
        val p = app.api.menu().productos.first { it.id == producto }
        app.api.comandasEnEfectivo(mapOf(p to 1), false)[0].key.also { app.sesion.cerrar() }
    }

    /** Entra como bartender y elige la barra que pide su puesto. */
    private fun entrarEnLaBarra(barra: String = "Barra Principal") {
        entrar("barra@rendato.test", "barra123")
        tocar(barra)
        esperar("Despachando desde $barra")
    }

    private fun estadoEnElServidor(clave: String) = runBlocking { app.api.consultarComanda(clave) }.estado

    @Test fun eligeLaBarraYQuedaRecordadaEnElEquipo() {
        entrar("barra@rendato.test", "barra123")
        esperar("¿DE QUÉ BARRA SALE?")
        captura("barra-elegir")
        tocar("Barra Patio")
        esperar("Despachando desde Barra Patio")
        assertEquals(Barra(2, "Barra Patio"), app.sesion.barraElegida)
        assertEquals(2L, app.getSharedPreferences("equipo", Context.MODE_PRIVATE).getLong("barra_id", 0))
        // Al volver a entrar, el equipo ya sabe de qué barra sale.
        tocar("Cta.")
        tocar("Cerrar cuenta")
        entrar("barra@rendato.test", "barra123")
        esperar("Despachando desde Barra Patio")
        captura("barra-recordada")
    }

    @Test fun comandaPorCamaraValidaYDespuesYaCanjeada() {
        val clave = vendidaEnCaja(3)
        entrarEnLaBarra("Barra Patio")
        tocar("ESCANEAR")
        // La cámara abre la captura propia, con linterna.
        val actividad = shadowOf(regla.activity)
        regla.waitUntil(5_000) { actividad.peekNextStartedActivityForResult() != null }
        assertEquals(CapturaConLinterna::class.java.name,
            actividad.peekNextStartedActivityForResult().intent.component?.className)
        escanear(clave)
        tocar("DESPACHAR")
        esperar("ESCANEAR OTRA")
        esperar("COMANDA VÁLIDA")
        esperar("1× Cerveza Pinta")
        captura("barra-comanda-valida")
        assertEquals("already_redeemed", estadoEnElServidor(clave))
        tocar("ESCANEAR OTRA")
        escanear(clave)
        esperar("YA CANJEADA")
        // Cuándo, dónde y quién.
        esperar("recién")
        esperar("Barra Patio")
        esperar("Bruno Barra")
        captura("barra-ya-canjeada")
    }

    @Test fun comandaPorLectorUsbConAvisoDeStock() {
        // Speed tiene stock 4 y avisa desde 5: vender una deja 3.
        val clave = vendidaEnCaja(4)
        entrarEnLaBarra()
        teclearConLector(clave)
        tocar("DESPACHAR")
        // Con el lector conectado, el veredicto ofrece seguir con el lector.
        esperar("SIGUIENTE")
        esperar("COMANDA VÁLIDA")
        esperar("Quedan 3 de Speed en stock.")
        captura("barra-lector-usb")
        assertEquals("already_redeemed", estadoEnElServidor(clave))
        // El aviso queda en la pantalla de escaneo hasta que se lo da por visto.
        tocar("Volver")
        esperar("Ok, entendido")
        esperar("Quedan 3 de Speed en stock.")
        captura("barra-aviso-de-stock")
    }

    @Test fun comandaDeVariasUnidadesDeAUnaYDespuesElResto() {
        entrarEnLaBarra()
        teclearConLector("CMD-DEMO0001")
        esperar("Faltan 3.")
        tocar("1", exacto = true)
        esperar("Entregado: 1× Fernet con Coca")
        esperar("Entregadas 1 · faltan 1")
        captura("barra-una-unidad")
        assertEquals("pending", estadoEnElServidor("CMD-DEMO0001"))
        tocar("DESPACHAR TODO (2)")
        esperar("SIGUIENTE")
        esperar("COMANDA VÁLIDA")
        esperar("1× Agua mineral")
        captura("barra-el-resto")
        assertEquals("already_redeemed", estadoEnElServidor("CMD-DEMO0001"))
    }

    @Test fun consumicionesOnlineDeAUnaYDespuesTodas() {
        entrarEnLaBarra()
        teclearConLector("CRT-ONLINE01")
        esperar("CONSUMICIONES VÁLIDAS")
        esperar("Faltan 3.")
        tocar("1", exacto = true)
        esperar("Entregado: 1× Fernet con Coca")
        esperar("Entregadas 1 · faltan 1")
        captura("barra-online-una")
        tocar("DESPACHAR TODO (2)")
        esperar("SIGUIENTE")
        esperar("Compradas online.")
        esperar("1× Cerveza Pinta")
        captura("barra-online-todas")
        assertEquals(0, runBlocking { app.api.consumiciones("CRT-ONLINE01") }.faltan)
    }

    @Test fun codigosDeOtraClaseMuestranSuVeredicto() {
        entrarEnLaBarra()
        teclearConLector("6f1c2a3b-4d5e-4f60-8a7b-9c0d1e2f3a4b")
        esperar("QR DE ENTRADA")
        captura("barra-qr-de-entrada")
        teclearConLector("CMD-NOEXISTE")
        esperar("TICKET NO VÁLIDO")
        esperar("Esa comanda no existe")
        captura("barra-no-valido")
    }
}
