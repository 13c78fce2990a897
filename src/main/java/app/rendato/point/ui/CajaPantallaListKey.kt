/*
 * Adapts a per-item key function to index lookup over the captured list.
 */
package app.rendato.point.ui


class CajaPantallaListKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
