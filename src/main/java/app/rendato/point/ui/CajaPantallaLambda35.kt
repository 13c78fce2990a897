/*
 * Binds fourteen captured values into a no-argument callback that forwards them to lambdaBody35.
 * It holds no logic of its own. The map comes first here, ahead of scope, and the Compra? state is
 * the eighth field.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.rendato.point.RendaToPointApp
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is passed by position. Reordering any of the ten String? states would still compile
 * but would hand lambdaBody35 the wrong state.
 */
internal class CajaPantallaLambda35(
    private val mapa: SnapshotStateMap<Compra, String?>,
    private val scope: CoroutineScope,
    private val estado1: MutableState<String?>,
    private val estado2: MutableState<String?>,
    private val estado3: MutableState<String?>,
    private val estado4: MutableState<String?>,
    private val app: RendaToPointApp,
    private val estado5: MutableState<String?>,
    private val estado6: MutableState<String?>,
    private val estado7: MutableState<String?>,
    private val estado8: MutableState<Compra?>,
    private val estado9: MutableState<Boolean>,
    private val monto: Double,
    private val estado10: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Constructor order is kept exactly, with monto and then estado10 last.
        lambdaBody35(
            mapa,
            scope,
            estado1,
            estado2,
            estado3,
            estado4,
            app,
            estado5,
            estado6,
            estado7,
            estado8,
            estado9,
            monto,
            estado10
        )
    }
}
