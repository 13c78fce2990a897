/*
 * Draws a test ticket labelled with the posnet's nombre, prints it, and reports success along with
 * a message.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import app.rendato.point.RendaToPointApp

/** Imprime un ticket de prueba en el posnet y deja en [prueba] si salió y el mensaje a mostrar. */
internal suspend fun imprimirTicketDePrueba(app: RendaToPointApp, prueba: MutableState<Pair<Boolean, String>>) {
    val posnet = app.posnet
    val bmp = ticketDePrueba(app.posnet.nombre).dibujar()
    val ok = posnet.imprimir(bmp)
    // On failure, the posnet's motivoSinImprimir is shown, and the generic text is used only when
    // that is null.
    val msg = if (ok) "Salió el ticket de prueba." else app.posnet.motivoSinImprimir ?: "No salió el ticket de prueba."
    // Writing both at once keeps the flag and the message in step.
    prueba.value = ok to msg
}
