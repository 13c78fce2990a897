package app.rendato.point.device

import android.content.Context
import androidx.compose.runtime.Composable

/** Punto de entrada al equipo de cobro. */
object Posnet {
    /** Conecta el equipo y lo devuelve. */
    fun crear(context: Context): PointDevice =
        SwiftDos.apply { conectar(context.applicationContext) }

    /** Capa de Compose que monta el escáner del equipo. */
    @Composable
    fun Capa() = SwiftDos.Escaner()
}
