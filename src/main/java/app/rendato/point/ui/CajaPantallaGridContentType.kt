/*
 * Adapts a per-item content-type function to index lookup, and indexes outside items throw.
 */
package app.rendato.point.ui


class CajaPantallaGridContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
