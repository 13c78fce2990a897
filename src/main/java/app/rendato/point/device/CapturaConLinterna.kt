/*
 * Scanning screen built on zxing's CaptureActivity that also accepts codes typed by a USB reader
 * and adds a torch button. While the activity is resumed, key events go first to LectorUsb, and a
 * code from it ends the activity with the same kind of result Intent a camera scan gives.
 * initializeContent shows the custom layout and ties the button to the torch only when the device
 * has a flash. Each torch change is saved to preferences, and recordada lets other code read it
 * back later.
 */
package app.rendato.point.device

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import app.rendato.point.R
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/**
 * Pantalla de captura de `zxing`, pero con un botón para encender y apagar la
 * linterna del dispositivo.
 */
class CapturaConLinterna : CaptureActivity() {
    /**
     * Recibe los códigos del lector USB y los devuelve como resultado de la
     * captura, igual que un escaneo con la cámara.
     */
    private val delLector: (String) -> Unit = { codigo ->
        setResult(RESULT_OK, Intent(SCAN).putExtra(EXTRA_SCAN_RESULT, codigo))
        finish()
    }

    /**
     * The listener is handed over only while the screen is in the foreground; delLector is a
     * single val, so onPause passes the very same function object to soltar.
     */
    override fun onResume() {
        super.onResume()
        LectorUsb.escuchar(delLector)
    }

    /**
     * The listener is released before super.onPause so that no code from the reader finishes the
     * activity once it is leaving the foreground.
     */
    override fun onPause() {
        LectorUsb.soltar(delLector)
        super.onPause()
    }

    // Las teclas pasan primero por el lector USB; lo que no usa sigue el camino normal.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        LectorUsb.tecla(event) || super.dispatchKeyEvent(event)

    /**
     * This overrides CaptureActivity's hook that supplies the content view, and the
     * DecoratedBarcodeView it returns is the one the scan runs on.
     */
    override fun initializeContent(): DecoratedBarcodeView {
        setContentView(R.layout.captura_con_linterna)
        val vistaDeCaptura = findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)
        val botonLinterna = findViewById<Button>(R.id.linterna)

        // Without a flash, the button is hidden and no torch listener or click handler is set.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            botonLinterna.visibility = View.GONE
            return vistaDeCaptura
        }

        // Estado de la linterna, seguido con los avisos del TorchListener.
        var linternaPrendida = false
        // The label and the saved value change only when the view reports that the torch really
        // turned on or off, not when the button is tapped.
        vistaDeCaptura.setTorchListener(object : DecoratedBarcodeView.TorchListener {
            override fun onTorchOn() {
            linternaPrendida = true
            botonLinterna.setText(R.string.linterna_apagar)
            recordar(this@CapturaConLinterna, true)
        }
        override fun onTorchOff() {
            linternaPrendida = false
            botonLinterna.setText(R.string.linterna_prender)
            recordar(this@CapturaConLinterna, false)
        }
        })
        // The tap picks its action from the last state the listener reported, so two quick taps
        // before a report both ask for the same change.
        botonLinterna.setOnClickListener {
            if (linternaPrendida) vistaDeCaptura.setTorchOff() else vistaDeCaptura.setTorchOn()
        }
        return vistaDeCaptura
    }

    /**
     * SCAN and EXTRA_SCAN_RESULT are the action and extra key of the Intent that delLector
     * returns.
     */
    companion object {
        private const val SCAN = "com.google.zxing.client.android.SCAN"
        private const val EXTRA_SCAN_RESULT = "SCAN_RESULT"

        private const val PREFERENCIAS = "escaner"
        private const val LINTERNA = "linterna"

        /** Guarda si la linterna quedó encendida. */
        private fun recordar(contexto: Context, prendida: Boolean) =
            contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE)
                .edit().putBoolean(LINTERNA, prendida).apply()

        /**
         * This returns false when nothing has been saved yet, for example before the torch was
         * ever switched on.
         */
        fun recordada(contexto: Context): Boolean =
            contexto.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE).getBoolean(LINTERNA, false)
    }
}
