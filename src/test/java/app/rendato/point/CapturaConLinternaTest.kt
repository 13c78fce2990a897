/*
 * The zxing capture screen with its torch button, opened as ScanContract opens it (no camera in
 * the host): its layout shows, and a code typed by a USB reader comes back as the scan result.
 */
package app.rendato.point

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import app.rendato.point.device.CapturaConLinterna
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.ScanOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CapturaConLinternaTest : PruebaConServidor() {

    @Test fun muestraSuPantallaYDevuelveLoQueTecleaElLector() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val pedido = ScanOptions().setCaptureActivity(CapturaConLinterna::class.java).createScanIntent(app)
        val captura = Robolectric.buildActivity(CapturaConLinterna::class.java, pedido).setup().get()
        assertNotNull(captura.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner))
        val linterna = captura.findViewById<Button>(R.id.linterna)
        assertEquals(View.VISIBLE, linterna.visibility)
        assertEquals("Prender linterna", linterna.text.toString())

        teclearConLector("CMD-LECTOR01", captura)
        assertEquals(true, captura.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(captura).resultCode)
        assertEquals("CMD-LECTOR01", shadowOf(captura).resultIntent.getStringExtra("SCAN_RESULT"))
    }
}
