/*
 * Adapts a per-item content-type function to index lookup, and indexes outside items throw.
 */
package app.rendato.point.ui


class CajaPantallaGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
