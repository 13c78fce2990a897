/*
 * Being an object, a single instance exists, and invoke ignores its argument.
 */
package app.rendato.point.ui


// contentType por defecto de items() en la lista: siempre null.
object CajaPantallaListNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
