/*
 * Binds the same fifteen captured values as CajaPantallaLambda40, in the same order, into a
 * no-argument callback for lambdaBody42. It forwards them unchanged and holds no logic.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.rendato.point.RendaToPointApp
import kotlinx.coroutines.CoroutineScope

/**
 * The order is positional, and the String? states are interchangeable to the compiler. Any change
 * to it must be made in lambdaBody42's signature as well.
 */
internal class CajaPantallaLambda42(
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
) : () -> Unit {
    override fun invoke() {
        // With no runtime input, the argument list ends at estado11.
        lambdaBody42(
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
