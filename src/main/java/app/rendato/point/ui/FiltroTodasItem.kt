/*
 * Shows the "Todas" filter, which is selected while no category is chosen; tapping it clears the
 * shared category to null.
 */
package app.rendato.point.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class FiltroTodasItem(
    private val categoria: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Filtro("Todas", categoria.value == null) { categoria.value = null }
    }
}
