/*
 * Wraps seventeen captured values as a function that takes a MedioDeCobro. It forwards that value,
 * together with the captured states, map, scope, app and amount, to lambdaBody31. The object holds
 * no logic of its own and only fixes which state instances that call reads and writes.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.rendato.point.RendaToPointApp
import app.rendato.point.device.MedioDeCobro
import kotlinx.coroutines.CoroutineScope

/**
 * Here scope comes first and the Compra? state is the eighth field, unlike in the sibling
 * wrappers. Thirteen String? states could be swapped without any compile error, so the order must
 * match lambdaBody31 by hand.
 */
internal class CajaPantallaLambda31(
    private val scope: CoroutineScope,
    private val estado1: MutableState<String?>,
    private val estado2: MutableState<String?>,
    private val app: RendaToPointApp,
    private val mapa: SnapshotStateMap<Compra, String?>,
    private val estado3: MutableState<String?>,
    private val estado4: MutableState<String?>,
    private val estado5: MutableState<String?>,
    private val estado6: MutableState<String?>,
    private val estado7: MutableState<String?>,
    private val estado8: MutableState<Compra?>,
    private val estado9: MutableState<Boolean>,
    private val estado10: MutableState<String?>,
    private val estado11: MutableState<String?>,
    private val monto: Double,
    private val estado12: MutableState<String?>,
    private val estado13: MutableState<String?>
) : (MedioDeCobro) -> Unit {
    override fun invoke(tarjeta: MedioDeCobro) {
        // The runtime argument tarjeta goes last, after every captured value.
        lambdaBody31(
            scope,
            estado1,
            estado2,
            app,
            mapa,
            estado3,
            estado4,
            estado5,
            estado6,
            estado7,
            estado8,
            estado9,
            estado10,
            estado11,
            monto,
            estado12,
            estado13,
            tarjeta
        )
    }
}
