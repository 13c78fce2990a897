/*
 * Builds the app's dark Material 3 theme from the Paleta colors and formats peso amounts through one
 * shared es-AR currency formatter with no decimals. precioCorto reuses precio below one million.
 * From one million up it divides by a million, truncates to two decimals and drops trailing zeros,
 * so 2,000,000 gives "$ 2 M".
 */
package app.rendato.point.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale

/**
 * Tema oscuro de la app: envuelve el contenido con la paleta de [Paleta].
 */
@Composable
fun TemaRendaTo(contenido: @Composable () -> Unit) {
    // Any color role not set here keeps darkColorScheme's default. Both background and surface
    // content use Paleta.texto, while surfaceVariant content uses the dimmer Paleta.apagado.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Paleta.violeta,
            onPrimary = Color.White,
            secondary = Paleta.violetaClaro,
            background = Paleta.noche,
            onBackground = Paleta.texto,
            surface = Paleta.superficie,
            onSurface = Paleta.texto,
            surfaceVariant = Paleta.superficie2,
            onSurfaceVariant = Paleta.apagado,
            error = Paleta.peligro,
            outline = Paleta.linea,
        ),
        content = contenido,
    )
}

// Pesos argentinos, sin decimales.
private val pesos: NumberFormat =
    NumberFormat.getCurrencyInstance(Locale("es", "AR")).apply { maximumFractionDigits = 0 }

/** Monto formateado como moneda en pesos, sin decimales. */
fun precio(monto: Double): String = pesos.format(monto)

/** Magnitud legible: bajo 1M, precio completo ($ 970.000); desde 1M,
 * en millones truncados a dos decimales ($ 1,04 M). */
fun precioCorto(monto: Double): String =
    if (monto < 1_000_000.0) precio(monto)
    else "$ ${BigDecimal.valueOf(monto / 1_000_000.0).setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString().replace('.', ',')} M"
