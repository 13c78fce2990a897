/*
 * Hosts the Compose UI over the services held by the application object, and offers every key
 * event to LectorUsb before normal dispatch. LectorUsb watching starts in onStart and stops in
 * onStop, so it runs only while the activity is visible.
 */
package app.rendato.point

import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.rendato.point.device.LectorUsb
import app.rendato.point.ui.App
import app.rendato.point.ui.TemaRendaTo

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nunca apagar la pantalla.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val app = application as RendaToPointApp

        setContent {
            TemaRendaTo {
                App(app)
            }
        }
    }

    // El escáner entrega el QR como una secuencia de tecleos. Si el lector se
    // queda con el evento, no sigue hacia el resto de la app.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return LectorUsb.tecla(event) || super.dispatchKeyEvent(event)
    }

    override fun onStart() {
        super.onStart()
        LectorUsb.vigilar(this)
    }

    override fun onStop() {
        // Watching stops before super.onStop, the reverse of onStart, which calls super first.
        LectorUsb.dejarDeVigilar()
        super.onStop()
    }
}
