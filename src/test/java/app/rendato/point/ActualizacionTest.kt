/*
 * The app update: with a newer version published by the replacement server, the banner
 * shows it with its notes, "Actualizar" downloads it with progress and hands the downloaded file
 * to the system installer; a version the installed one is below the minimum of takes over the
 * whole screen, and a broken download says so.
 */
package app.rendato.point

import android.content.Intent
import androidx.compose.ui.test.hasText
import app.rendato.point.data.Actualizador
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ActualizacionTest : PruebaConServidor() {

    /** La versión publicada no pasa a la prueba siguiente (su app la buscaría al arrancar). */
    @After fun sinVersion() = servidor.reiniciar()

    private fun buscar() = runBlocking { app.actualizador.buscar() }

    private fun hay(texto: String) =
        regla.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test fun avisaBajaYAbreElInstalador() {
        val apk = ByteArray(300_000) { it.toByte() }
        servidor.publicarVersion(23, "1.21.0-imin", 20, "Cobro con QR más rápido.", apk)
        buscar()
        esperar("Hay una versión nueva de la app: 1.21.0-imin")
        esperar("Qué cambia: Cobro con QR más rápido.")
        captura("actualizacion-aviso")
        val progresos = mutableListOf<Float?>()
        val mirar = CoroutineScope(Dispatchers.Unconfined)
        mirar.launch { app.actualizador.estado.collect { (it as? Actualizador.Estado.Bajando)?.let { b -> progresos += b.progreso } } }
        tocar("Actualizar", exacto = true)
        val actividad = shadowOf(regla.activity)
        var instalar: Intent? = null
        regla.waitUntil(15_000) { instalar = actividad.nextStartedActivity; instalar != null }
        mirar.cancel()
        assertTrue("progreso: $progresos", progresos.any { it != null && it > 0f && it < 1f })
        val intent = instalar!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        val bajado = app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }
        assertArrayEquals(apk, bajado)
    }

    @Test fun obligatoriaTapaTodoYAvisaSiNoBaja() {
        // Una versión que no es más nueva que la instalada (22) no muestra nada.
        servidor.publicarVersion(22, "1.20.0-imin", 23, "Nada", ByteArray(10))
        buscar()
        assertEquals(Actualizador.Estado.AlDia, app.actualizador.estado.value)
        servidor.publicarVersion(24, "1.22.0-imin", 23, "Cambió el cobro.", null)
        buscar()
        esperar("ACTUALIZÁ LA APP")
        assertTrue(!hay("Entrar"))
        tocar("Actualizar", exacto = true)
        esperar("No se pudo bajar la actualización.")
        captura("actualizacion-obligatoria")
        assertTrue(!hay("Contraseña"))
    }
}
