/*
 * Orders product-to-quantity entries by the product's nombre through compareValues, so entries
 * with equal names compare as equal.
 */
package app.rendato.point.ui

import app.rendato.point.data.Producto

/** Ordena las entradas producto→cantidad por nombre del producto. */
class ProductoPorNombre : Comparator<Map.Entry<Producto, Int>> {
    override fun compare(
        a: Map.Entry<Producto, Int>,
        b: Map.Entry<Producto, Int>,
    ): Int = compareValues(a.key.nombre, b.key.nombre)
}
