/*
 * Turns a key function over items into one that takes list indices.
 */
package app.rendato.point.ui

class ClaveDeItem(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
