/* Stand-in for the iMin printer SDK's print-result callback (see PrinterHelper). */
package com.imin.printer

abstract class INeoPrinterCallback {
    abstract fun onPrintResult(code: Int, msg: String?)
    abstract fun onRunResult(isSuccess: Boolean)
    abstract fun onReturnString(value: String?)
    abstract fun onRaiseException(code: Int, msg: String?)
}
