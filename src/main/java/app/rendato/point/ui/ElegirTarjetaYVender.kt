/*
 * Decides how a card sale proceeds based on the card types the payment terminal reports. With
 * exactly one type, it calls vender right away with MedioDeCobro.TARJETA and that type, passing
 * every state holder through unchanged. Otherwise, it only publishes the list in tiposAElegir and
 * returns without selling.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.rendato.point.RendaToPointApp
import app.rendato.point.data.CobroPendiente
import app.rendato.point.data.DniLeido
import app.rendato.point.data.EntradaVendida
import app.rendato.point.data.Puerta
import app.rendato.point.data.TandaPuerta
import app.rendato.point.device.MedioDeCobro
import app.rendato.point.device.TipoDeTarjeta

import kotlinx.coroutines.CoroutineScope

/**
 * Elige el tipo de tarjeta del datáfono y vende. Si hay un solo tipo lo usa de una; si no,
 * los deja en [tiposAElegir] para que se elija uno.
 */
suspend fun elegirTarjetaYVender(
    elegida: TandaPuerta,
    montoTipeado: Long?,
    varias: Boolean,
    scope: CoroutineScope,
    variable: MutableState<Boolean>,
    dni: MutableState<String>,
    leido: MutableState<DniLeido?>,
    cantidad: MutableIntState,
    ocupado: MutableState<Boolean>,
    cobrandoCon: MutableState<MedioDeCobro?>,
    devuelto: MutableState<String?>,
    error: MutableState<String>,
    app: RendaToPointApp,
    aDevolver: MutableState<CobroPendiente?>,
    vendidas: MutableState<List<EntradaVendida>>,
    puerta: MutableState<Puerta?>,
    sinImprimir: MutableState<String?>,
    tiposAElegir: MutableState<List<TipoDeTarjeta>?>,
) {
    val tipos = app.posnet.tiposDeTarjeta()
    // Zero types also takes the else branch, so an empty list is stored in tiposAElegir and
    // nothing is sold.
    if (tipos.size == 1) {
        // Only here does a sale start, using the single available type.
        vender(elegida, montoTipeado, varias, scope, variable, dni, leido, cantidad, ocupado, cobrandoCon, devuelto, error, app, aDevolver, vendidas, puerta, sinImprimir, MedioDeCobro.TARJETA, tipos.first())
    } else {
        // This is the branch's only effect, so a later choice is needed before any sale happens.
        tiposAElegir.value = tipos
    }
}
