/*
 * Wraps fifteen captured values into a no-argument function object that passes them, in a fixed
 * order, to lambdaBody3. The captured values are Compra and String states, a purchase map, a
 * coroutine scope, the app, a Boolean state and an amount. The same state objects are handed on at
 * every call, so whatever lambdaBody3 writes into them is seen by everyone else holding those
 * states.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.rendato.point.RendaToPointApp
import kotlinx.coroutines.CoroutineScope

/**
 * Fields are matched by position, and most share the type MutableState<String?>. A swapped pair
 * would still compile, so keep this order in step with lambdaBody3's parameters.
 */
internal class CajaPantallaLambda3(
    private val estado1: MutableState<Compra?>,
    private val mapa: SnapshotStateMap<Compra, String?>,
    private val scope: CoroutineScope,
    private val estado2: MutableState<Compra?>,
    private val estado3: MutableState<String?>,
    private val estado4: MutableState<String?>,
    private val estado5: MutableState<String?>,
    private val app: RendaToPointApp,
    private val estado6: MutableState<String?>,
    private val estado7: MutableState<String?>,
    private val estado8: MutableState<String?>,
    private val estado9: MutableState<Boolean>,
    private val estado10: MutableState<String?>,
    private val monto: Double,
    private val estado11: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // There is no runtime input, so the call carries only the captured values, in constructor
        // order.
        lambdaBody3(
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
            estado11
        )
    }
}
