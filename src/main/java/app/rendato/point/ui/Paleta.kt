/*
 * Holds the app's fixed colors as ARGB constants in one object, and TemaRendaTo maps most of
 * them into the Material color scheme.
 */
package app.rendato.point.ui

import androidx.compose.ui.graphics.Color

/**
 * Paleta de colores de la app, definida en un solo lugar.
 */
object Paleta {
    val noche = Color(0xFF0C041D)        // fondo
    val superficie = Color(0xFF1A1130)
    val superficie2 = Color(0xFF241838)
    val linea = Color(0xFF2A1F44)
    val violeta = Color(0xFF7623E2)      // color primario
    val violetaClaro = Color(0xFF8B5DFF)
    val texto = Color(0xFFEDE9F7)
    val apagado = Color(0xFFA99FC2)
    /**
     * exito, aviso, regalo and sobreRegalo have no slot in TemaRendaTo's color scheme, so code
     * must read them from Paleta directly.
     */
    val exito = Color(0xFF16A34A)
    val peligro = Color(0xFFDC2626)      // errores
    val aviso = Color(0xFFD97706)
    val regalo = Color(0xFFC9A55C)
    val sobreRegalo = Color(0xFF17120A)
}
