/*
 * Content-type function for list items that returns null for every item.
 */
package app.rendato.point.ui

object SinTipoDeContenido : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
