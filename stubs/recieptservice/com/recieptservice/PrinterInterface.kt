/*
 * Stand-in for the Senraise print service's interface (the AIDL the device's print service
 * package provides), with only what ImpresoraSenraise calls. No such service exists on the host:
 * asInterface hands back a binder that itself implements the interface (a Stub), else null.
 */
package recieptservice.com.recieptservice

import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder

interface PrinterInterface {
    fun beginWork()
    fun printBitmap(bitmap: Bitmap)
    fun nextLine(lineas: Int)
    fun endWork()

    abstract class Stub : Binder(), PrinterInterface {
        companion object {
            @JvmStatic fun asInterface(binder: IBinder?): PrinterInterface? = binder as? PrinterInterface
        }
    }
}
