/*
 * Adapts a per-item key function to index lookup over the captured list.
 */
package app.rendato.point.ui


class CajaPantallaListKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
