/*
 * Asks the card terminal for the available card types and branches on how many there are. With
 * exactly one type, it skips the choice and charges at once, using card as the means and that
 * type. With zero or several types, it publishes the list in tiposAElegir for the screen to pick
 * from, so an empty list also lands there. Every other parameter is only forwarded to
 * cajaPantallaCobrar.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.rendato.point.RendaToPointApp
import app.rendato.point.data.CobroPendiente
import app.rendato.point.data.Comanda
import app.rendato.point.data.Producto
import app.rendato.point.device.MedioDeCobro
import app.rendato.point.device.TipoDeTarjeta
import kotlinx.coroutines.CoroutineScope

// Pide al POSNET los tipos de tarjeta: con uno solo cobra directamente con
// tarjeta; si no, los ofrece para elegir.
internal suspend fun cajaPantallaElegirTarjeta(
    app: RendaToPointApp,
    carrito: SnapshotStateMap<Producto, Int>,
    scope: CoroutineScope,
    ocupado: MutableState<Boolean>,
    cobrandoCon: MutableState<MedioDeCobro?>,
    error: MutableState<String?>,
    avisoCupo: MutableState<String?>,
    separar: MutableState<Boolean>,
    sinImprimir: MutableState<String?>,
    vaciado: MutableState<Map<Producto, Int>?>,
    avisoStock: MutableState<String?>,
    emitidas: MutableState<List<Comanda>?>,
    total: Double,
    aDevolver: MutableState<CobroPendiente?>,
    tiposAElegir: MutableState<List<TipoDeTarjeta>?>,
) {
    val tipos = app.posnet.tiposDeTarjeta()
    if (tipos.size == 1) {
        // Reading tipos[0] below relies on the size check just made.
        cajaPantallaCobrar(
            carrito = carrito,
            scope = scope,
            ocupado = ocupado,
            cobrandoCon = cobrandoCon,
            error = error,
            avisoCupo = avisoCupo,
            app = app,
            separar = separar,
            sinImprimir = sinImprimir,
            vaciado = vaciado,
            avisoStock = avisoStock,
            emitidas = emitidas,
            total = total,
            aDevolver = aDevolver,
            medio = MedioDeCobro.TARJETA,
            tarjetaTipo = tipos[0],
        )
    } else {
        // tiposAElegir is written only on this branch, and the single-type path leaves it
        // untouched.
        tiposAElegir.value = tipos
    }
}
