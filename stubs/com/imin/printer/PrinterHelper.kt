/*
 * Stand-in for the iMin printer SDK (the device's system print service), with only what SwiftDos
 * calls. It is always connected and ready (status 0); each printed bitmap is written as
 * ticket-0001.png, ticket-0002.png, … into the folder of the system property rendato.impresiones
 * (default target/impresiones), then reported as printed.
 */
package com.imin.printer

import android.content.Context
import android.graphics.Bitmap
import java.io.File

class PrinterHelper private constructor() {

    /** 0 = lista para imprimir. */
    val printerStatus: Int get() = 0

    fun initPrinterService(context: Context, callback: InitPrinterCallback) = callback.onConnected()

    fun printBitmap(bitmap: Bitmap, callback: INeoPrinterCallback) {
        val carpeta = File(System.getProperty("rendato.impresiones", "target/impresiones")).apply { mkdirs() }
        val numero = (carpeta.list()?.size ?: 0) + 1
        File(carpeta, "ticket-%04d.png".format(numero)).outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        callback.onPrintResult(0, null)
    }

    fun printAndFeedPaper(distancia: Int) {}

    companion object {
        private val instancia = PrinterHelper()

        @JvmStatic fun getInstance(): PrinterHelper = instancia
    }
}
