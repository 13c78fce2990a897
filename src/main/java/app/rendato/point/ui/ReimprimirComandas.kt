/*
 * Suspends while reimprimir handles the given comandas, passing sinImprimir along unchanged for it
 * to update.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import app.rendato.point.RendaToPointApp
import app.rendato.point.data.Comanda

internal suspend fun reimprimirComandas(
    app: RendaToPointApp,
    sinImprimir: MutableState<String?>,
    comandas: List<Comanda>
) {
    reimprimir(app, sinImprimir, comandas)
}
