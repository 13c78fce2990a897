/*
 * Packages onBarraAccion as a no-argument function object. Each call forwards the same captured
 * scope, app and eleven MutableState holders, so repeated calls act on whatever those holders
 * contain at that moment.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import app.rendato.point.RendaToPointApp
import kotlinx.coroutines.CoroutineScope

public class BarraPantallaLambda10(
  val `$scope`: CoroutineScope,
  val `$cerrando`: MutableState<Any>,
  val `$mostrarCierreSnack`: MutableState<Any>,
  val `$despachoActual`: MutableState<Any>,
  val `$app`: RendaToPointApp,
  val `$itemEditIndex`: MutableState<Any>,
  val `$itemEditNombre`: MutableState<Any>,
  val `$itemEditCantidad`: MutableState<Any>,
  val `$itemEditPrecio`: MutableState<Any>,
  val `$itemEditUnico`: MutableState<Any>,
  val `$recibidoEdit`: MutableState<Any>
) : Function0<Any> {
  /**
   * Whatever onBarraAccion returns comes back unchanged as Any.
   */
  public override operator fun invoke(): Any = onBarraAccion(`$scope`, `$cerrando`, `$mostrarCierreSnack`,
      `$despachoActual`, `$app`, `$itemEditIndex`, `$itemEditNombre`, `$itemEditCantidad`, `$itemEditPrecio`,
      `$itemEditUnico`, `$recibidoEdit`)
}
