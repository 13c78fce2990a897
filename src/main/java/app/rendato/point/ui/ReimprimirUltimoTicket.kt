/*
 * Delegates to reimprimir using the shared ultimoTicket value and the caller's sinImprimir state.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import app.rendato.point.RendaToPointApp

/** Vuelve a imprimir [ultimoTicket]. */
internal suspend fun reimprimirUltimoTicket(app: RendaToPointApp, sinImprimir: MutableState<String?>) {
    reimprimir(app, sinImprimir, ultimoTicket)
}
