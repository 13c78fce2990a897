/*
 * Turns fifteen captured values into a function of one TipoDeTarjeta. It forwards that value after
 * all the captured states, the map, scope, app and amount to lambdaBody40. The same state objects
 * are passed at every call, so a result that lambdaBody40 writes into a state reaches any UI
 * reading that state.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.rendato.point.RendaToPointApp
import app.rendato.point.device.TipoDeTarjeta
import kotlinx.coroutines.CoroutineScope

/**
 * The field order matches CajaPantallaLambda42 and CajaPantallaLambda50. Only the runtime
 * parameter type and the target body differ.
 */
internal class CajaPantallaLambda40(
    private val estado1: MutableState<String?>,
    private val mapa: SnapshotStateMap<Compra, String?>,
    private val scope: CoroutineScope,
    private val estado2: MutableState<String?>,
    private val estado3: MutableState<String?>,
    private val estado4: MutableState<String?>,
    private val estado5: MutableState<String?>,
    private val app: RendaToPointApp,
    private val estado6: MutableState<String?>,
    private val estado7: MutableState<String?>,
    private val estado8: MutableState<Compra?>,
    private val estado9: MutableState<Boolean>,
    private val estado10: MutableState<String?>,
    private val monto: Double,
    private val estado11: MutableState<String?>
) : (TipoDeTarjeta) -> Unit {
    override fun invoke(tarjeta: TipoDeTarjeta) {
        // tarjeta is appended as the sixteenth argument, after estado11.
        lambdaBody40(
            estado1,
            mapa,
            scope,
            estado2,
            estado3,
            estado4,
            estado5,
            app,
            estado6,
            estado7,
            estado8,
            estado9,
            estado10,
            monto,
            estado11,
            tarjeta
        )
    }
}
