/*
 * Turns the same fifteen captured values into a function of one Double. It forwards that value
 * after them to lambdaBody50. Two amounts reach lambdaBody50: the fixed monto taken at
 * construction and the valor supplied at each call.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.rendato.point.RendaToPointApp
import kotlinx.coroutines.CoroutineScope

/**
 * monto is set once when the object is built. A caller that needs a different fixed amount must
 * build a new instance.
 */
internal class CajaPantallaLambda50(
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
) : (Double) -> Unit {
    override fun invoke(valor: Double) {
        // valor is passed last, after monto, so the two Double arguments must not be swapped in
        // the callee.
        lambdaBody50(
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
            valor
        )
    }
}
