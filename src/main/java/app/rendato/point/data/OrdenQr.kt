package app.rendato.point.data

/** Orden de pago por QR. */
data class OrdenQr(
    val id: String,
    val qrData: String,
    val monto: String,
    val comision: String?,
    val comisionRechazada: String?,
    val venceEnSegundos: Int,
)
