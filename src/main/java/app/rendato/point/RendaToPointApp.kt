/*
 * Builds the shared services once per process in onCreate and exposes them as lateinit properties
 * that only this class can set. A screen that reads one before onCreate has run gets
 * UninitializedPropertyAccessException.
 */
package app.rendato.point

import android.app.Application
import app.rendato.point.data.Actualizador
import app.rendato.point.data.Api
import app.rendato.point.data.Catalogo
import app.rendato.point.data.CobrosSinConfirmar
import app.rendato.point.data.Registro
import app.rendato.point.data.Sesion
import app.rendato.point.device.PointDevice
import app.rendato.point.device.Posnet
import app.rendato.point.device.TicketImpreso

/**
 * Punto de entrada global: crea los servicios que usan las pantallas.
 *
 * Se accede por `(application as RendaToPointApp)`.
 */
class RendaToPointApp : Application() {

    lateinit var sesion: Sesion
        private set

    lateinit var api: Api
        private set

    lateinit var catalogo: Catalogo
        private set

    lateinit var posnet: PointDevice
        private set

    lateinit var actualizador: Actualizador
        private set

    lateinit var sinConfirmar: CobrosSinConfirmar
        private set

    override fun onCreate() {
        super.onCreate()

        // Creation order matters: Api takes the Sesion, and Catalogo takes both, so each is built
        // after what it receives.
        sesion = Sesion(this)
        api = Api(sesion)
        catalogo = Catalogo(this, api, sesion)
        posnet = Posnet.crear(this)
        actualizador = Actualizador(this)
        sinConfirmar = CobrosSinConfirmar(this)

        // Carga el logo de los tickets.
        TicketImpreso.cargarLogo(this)

        // Started last, after the logo is loaded, with the Api built above.
        Registro.arrancar(api)
    }
}
