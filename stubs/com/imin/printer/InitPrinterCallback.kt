/* Stand-in for the iMin printer SDK's connection callback (see PrinterHelper). */
package com.imin.printer

interface InitPrinterCallback {
    fun onConnected()
    fun onDisconnected()
}
