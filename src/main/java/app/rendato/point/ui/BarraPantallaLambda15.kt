/*
 * Packages onDespachoSeleccionado as a no-argument function object bound to one Despacho and the
 * screen's state holders, so it can be stored and called later without parameters.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import app.rendato.point.RendaToPointApp
import app.rendato.point.data.Despacho
import kotlinx.coroutines.CoroutineScope

public class BarraPantallaLambda15(
  val `$despacho`: Despacho,
  val `$scope`: CoroutineScope,
  val `$cerrando`: MutableState<Any>,
  val `$mostrarCierreSnack`: MutableState<Any>,
  val `$app`: RendaToPointApp,
  val `$despachoActual`: MutableState<Any>,
  val `$itemEditIndex`: MutableState<Any>,
  val `$itemEditNombre`: MutableState<Any>,
  val `$itemEditCantidad`: MutableState<Any>,
  val `$itemEditPrecio`: MutableState<Any>,
  val `$itemEditUnico`: MutableState<Any>,
  val `$recibidoEdit`: MutableState<Any>
) : Function0<Any> {
  /**
   * Every call forwards the Despacho captured at construction, so choosing another despacho needs
   * a new instance, while the MutableState fields still carry their current values.
   */
  public override operator fun invoke(): Any = onDespachoSeleccionado(`$despacho`, `$scope`, `$cerrando`,
      `$mostrarCierreSnack`, `$app`, `$despachoActual`, `$itemEditIndex`, `$itemEditNombre`, `$itemEditCantidad`,
      `$itemEditPrecio`, `$itemEditUnico`, `$recibidoEdit`)
}
