/*
 * Being an object, a single instance exists, and invoke ignores the item it receives.
 */
package app.rendato.point.ui


// contentType por defecto de items() en la grilla: siempre null.
object CajaPantallaGridNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
