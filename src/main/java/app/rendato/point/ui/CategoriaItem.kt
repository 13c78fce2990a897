/*
 * Renders the category at a given position as a filter, selected when it equals the shared
 * category.
 */
package app.rendato.point.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Cada categoría de la caja como Filtro; tocar la elegida la deselecciona. */
class CategoriaItem(
    private val items: List<String>,
    private val categoria: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val c = items[index]
        Filtro(c, categoria.value == c) {
            // With A chosen, tapping A clears the state to null, and tapping B selects B.
            categoria.value = if (categoria.value == c) null else c
        }
    }
}
