/*
 * Packages onItemDespachoSeleccionado as a one-argument function object bound to one Despacho. A
 * caller that holds only an ItemDespacho can then run the handler with the rest of the screen
 * state already attached.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import app.rendato.point.RendaToPointApp
import app.rendato.point.data.Despacho
import app.rendato.point.data.ItemDespacho
import kotlinx.coroutines.CoroutineScope

public class BarraPantallaLambda14(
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
) : Function1<Any?, Any?> {
  /**
   * The argument is cast to ItemDespacho, so null or another type throws before the handler runs,
   * and the bound despacho is always passed first.
   */
  public override operator fun invoke(p1: Any?): Any? = onItemDespachoSeleccionado(`$despacho`, `$scope`, `$cerrando`,
      `$mostrarCierreSnack`, `$app`, `$despachoActual`, `$itemEditIndex`, `$itemEditNombre`, `$itemEditCantidad`,
      `$itemEditPrecio`, `$itemEditUnico`, `$recibidoEdit`, p1 as ItemDespacho)
}
