/*
 * Adapts a content-type function over items so that it takes list indices instead.
 */
package app.rendato.point.ui

class TipoDeContenidoDeItem(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
