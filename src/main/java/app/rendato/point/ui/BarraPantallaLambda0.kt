/*
 * Packages onBarraTexto as a one-argument function object that holds the screen's state holders,
 * scope and app until a text value arrives.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import app.rendato.point.RendaToPointApp
import kotlinx.coroutines.CoroutineScope

/**
 * showCashDialog is a plain Boolean fixed when the object is built, while the MutableState fields
 * are shared holders whose current values the handler sees on each call.
 */
public class BarraPantallaLambda0(
  val `$showCashDialog`: Boolean,
  val `$codigoDropExpandido`: MutableState<Any>,
  val `$metodoCierre`: MutableState<Any>,
  val `$propinaCierre`: MutableState<Any>,
  val `$scope`: CoroutineScope,
  val `$cerrando`: MutableState<Any>,
  val `$mostrarCierreSnack`: MutableState<Any>,
  val `$app`: RendaToPointApp,
  val `$despachoActual`: MutableState<Any>,
  val `$itemEditIndex`: MutableState<Any>,
  val `$itemEditNombre`: MutableState<Any>,
  val `$itemEditPrecio`: MutableState<Any>
) : Function1<Any?, Any?> {
  /**
   * A null or non-String argument makes this cast throw before onBarraTexto runs.
   */
  public override operator fun invoke(p1: Any?): Any? = onBarraTexto(`$showCashDialog`, `$codigoDropExpandido`,
      `$metodoCierre`, `$propinaCierre`, `$scope`, `$cerrando`, `$mostrarCierreSnack`, `$app`, `$despachoActual`,
      `$itemEditIndex`, `$itemEditNombre`, `$itemEditPrecio`, p1 as String)
}
