/*
 * Renders update prompts from an Actualizador.Estado: a banner strip and a full-screen page that
 * asks for a required update. Both composables get the pending Version through the private
 * version() helper and draw nothing when the state is AlDia. Only a Disponible state with a
 * hosting Activity can start the update, which runs actualizador.actualizar on a coroutine scope
 * tied to the composition. A Bajando state shows download progress in place of the action text.
 * obligatoria() reads the mandatory flag from either pending state.
 */
package app.rendato.point.ui

import android.app.Activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.rendato.point.BuildConfig
import app.rendato.point.data.Actualizador

import kotlinx.coroutines.launch

/** Si la versión pendiente es de instalación obligatoria. */
fun Actualizador.Estado.obligatoria(): Boolean =
    when (this) {
        is Actualizador.Estado.Disponible -> obligatoria
        is Actualizador.Estado.Bajando -> obligatoria
        // AlDia means nothing is pending, so it is never mandatory.
        Actualizador.Estado.AlDia -> false
    }

/**
 * Returns the pending version from either in-progress state. The null for AlDia is what makes both
 * composables return early without drawing.
 */
private fun Actualizador.Estado.version(): Actualizador.Version? =
    when (this) {
        is Actualizador.Estado.Disponible -> version
        is Actualizador.Estado.Bajando -> version
        Actualizador.Estado.AlDia -> null
    }

/**
 * Progress is read as a fraction: 0.42 becomes " 42 %" through truncating toInt. A null progress
 * appends nothing, leaving only the name and the ellipsis.
 */
private fun bajando(e: Actualizador.Estado.Bajando): String =
    "Bajando la versión ${e.version.nombre}…" +
        e.progreso?.let { " ${(it * 100).toInt()} %" }.orEmpty()

/**
 * Franja que avisa que hay una versión nueva, con un botón para
 * actualizar cuando ya está disponible.
 */
@Composable
fun AvisoDeActualizacion(actualizador: Actualizador, estado: Actualizador.Estado) {
    // With AlDia the banner returns here and composes to nothing.
    val version = estado.version() ?: return
    // The safe cast yields null when the context is not an Activity. The update button is then
    // hidden, because actualizar takes an Activity.
    val activity = LocalContext.current as? Activity
    // This scope is cancelled when the composable leaves the composition, which also cancels a
    // running actualizar call.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Paleta.violeta)
            .padding(start = 16.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val texto = if (estado is Actualizador.Estado.Bajando) {
                bajando(estado)
            } else {
                "Hay una versión nueva de la app: ${version.nombre}"
            }
            Text(
                texto,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
            )
            // The button appears only for Disponible. During Bajando the download is already
            // running, so no second start is offered.
            if (estado is Actualizador.Estado.Disponible && activity != null) {
                TextButton(onClick = {
                    scope.launch { actualizador.actualizar(activity) }
                }) {
                    Text("Actualizar", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
        // A Disponible state's aviso takes precedence over the version notes. With neither, the
        // second line is omitted.
        val mensaje = (estado as? Actualizador.Estado.Disponible)?.aviso
            ?: version.notas?.let { "Qué cambia: $it" }
        if (mensaje != null) {
            Text(mensaje, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
        }
    }
}

/**
 * Pantalla completa que pide actualizar porque la versión instalada
 * ya no funciona.
 */
@Composable
fun ActualizacionObligatoria(actualizador: Actualizador, estado: Actualizador.Estado) {
    // Same early return as the banner: AlDia draws no screen.
    val version = estado.version() ?: return
    val activity = LocalContext.current as? Activity
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
    ) {
        Text(
            "ACTUALIZÁ LA APP",
            color = Paleta.texto,
            fontSize = 34.sp,
            lineHeight = 38.sp,
            fontWeight = FontWeight.Black,
        )
        Text(
            "Esta versión (${BuildConfig.VERSION_NAME}) ya no funciona con RendaTo: " +
                "hubo cambios en el sistema que necesitan la ${version.nombre}. " +
                "Se actualiza en un minuto y no se pierde nada.",
            color = Paleta.texto,
            fontSize = 17.sp,
        )
        version.notas?.let {
            Text("Qué cambia: $it", color = Paleta.apagado, fontSize = 15.sp)
        }
        // Unlike the banner, this screen keeps the button visible but disables it during Bajando
        // or when there is no Activity.
        val disponible = estado is Actualizador.Estado.Disponible
        val aviso = (estado as? Actualizador.Estado.Disponible)?.aviso
        if (aviso != null) Aviso(aviso, Paleta.aviso)
        BotonGrande(
            texto = if (estado is Actualizador.Estado.Bajando) bajando(estado) else "Actualizar",
            habilitado = disponible && activity != null,
        ) {
            // The activity?.let makes a click a no-op when no Activity is available.
            activity?.let { scope.launch { actualizador.actualizar(it) } }
        }
        Text(
            "Android va a preguntar si querés instalarla: tocá Instalar.",
            color = Paleta.apagado,
            fontSize = 14.sp,
        )
    }
}
