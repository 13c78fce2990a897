/*
 * Builds the root screen of the terminal and the workspace of a signed-in staff member. App reads
 * the session and the updater state, and chooses what to show: a mandatory update screen, the
 * login screen when nobody is signed in, or Inicio for the current staff member. The Posnet and
 * QrDinamico layers are always drawn above whichever of these is showing. Inicio turns the staff
 * roles into posts with puestosDe and shows one tab per post. It also runs the shift-summary print
 * flow, which can detour through a key dialog and come back. MenuDeLaCuenta holds the sign-out
 * action, which closes the session and returns App to the login.
 */
package app.rendato.point.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.rendato.point.BuildConfig
import app.rendato.point.RendaToPointApp
import app.rendato.point.data.ApiError
import app.rendato.point.data.ClaveDelResumen
import app.rendato.point.data.Registro
import app.rendato.point.data.Staff
import app.rendato.point.device.Posnet
import app.rendato.point.device.QrDinamico
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Los puestos que puede usar el empleado según sus roles. */
private fun puestosDe(staff: Staff): List<Puesto> = buildList {
    // Admin is checked once and grants every post. The order of the adds fixes the tab order. For
    // example, a staff member with only "bartender" and "portero" gets [BARRA, PUERTA], and
    // "boleteria" alone gives [PUERTA].
    val admin = staff.tiene("admin")
    if (admin || staff.tiene("cajero")) add(Puesto.CAJA)
    if (admin || staff.tiene("bartender")) add(Puesto.BARRA)
    if (admin || staff.tiene("portero") || staff.tiene("boleteria")) add(Puesto.PUERTA)
}

/**
 * Root composable. Recomposes whenever the current session or the updater state changes, because
 * both are collected as Compose state.
 */
@Composable
fun App(app: RendaToPointApp) {
    val actual by app.sesion.actual.collectAsState()
    val actualizacion by app.actualizador.estado.collectAsState()

    // Busca versión nueva al abrir y después cada 30 minutos, mientras esté habilitado.
    LaunchedEffect(Unit) {
        // The flag is checked again on every pass, so disabling the updater ends the loop after
        // the current wait. The effect is cancelled when App leaves composition.
        while (app.actualizador.habilitado) {
            app.actualizador.buscar()
            // 30 × 60 × 1000 = 1,800,000 ms between checks.
            delay(30 * 60 * 1000L)
        }
    }

    // Children of a Box stack in the order they are declared, which is what puts the last two
    // layers on top.
    Box(
        Modifier.fillMaxSize().background(Paleta.noche),
        contentAlignment = Alignment.TopStart
    ) {
        // Con una versión obligatoria no se muestran ni login ni puestos.
        if (actualizacion.obligatoria()) {
            ActualizacionObligatoria(app.actualizador, actualizacion)
        } else {
            Column(Modifier.fillMaxSize()) {
                // The update notice sits above the content. The inner Box takes the remaining
                // height through weight(1f).
                AvisoDeActualizacion(app.actualizador, actualizacion)
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    val staff = actual
                    if (staff == null) {
                        // The reason for the last session close is handed to the login screen.
                        LoginPantalla(app.api, app.sesion.motivoDelCierre)
                    } else {
                        // key(email): cada cuenta que entra arranca con estado limpio.
                        key(staff.email) {
                            // Signing out only clears the session. The resulting null in actual is
                            // what swaps this branch back to the login.
                            Inicio(app, staff) { app.sesion.cerrar() }
                        }
                    }
                }
            }
        }
        // Las capas del posnet y del QR dinámico van por encima de todo.
        Posnet.Capa()
        QrDinamico.Pantalla()
    }
}

/**
 * Workspace for one signed-in staff member. All state here is remembered per composition, so it
 * resets when App rebuilds this under a new email key.
 */
@Composable
private fun Inicio(app: RendaToPointApp, staff: Staff, onSalir: () -> Unit) {
    // Recomputed only when the staff object changes.
    val puestos = remember(staff) { puestosDe(staff) }
    // Index into puestos, not a post. It starts at 0, the first allowed post.
    var pestana by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    var imprimiendo by remember { mutableStateOf(false) }
    // Pair of (success, message) shown as a banner. Null means no banner.
    var resumen by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Message for the key dialog. Null opens the dialog without a specific reason.
    var pideClave by remember { mutableStateOf<String?>(null) }
    // Controls whether the key dialog is on screen.
    var clavePedida by remember { mutableStateOf(false) }

    // El último resultado (ok, mensaje) se muestra unos segundos y se borra solo.
    LaunchedEffect(resumen) {
        if (resumen != null) {
            delay(5000)
            resumen = null
        }
    }

    // Al entrar el operador, le reporta al panel qué terminal es; si el panel devuelve un
    // motivo, queda anotado como aviso.
    LaunchedEffect(staff.email) {
        val equipo = app.posnet.informacion()
        if (equipo != null) {
            // The serial is stored in Registro before the report is attempted, so it is set even
            // if the report fails.
            Registro.serial = equipo.serial
            try {
                val motivo = app.api.reportarTerminal(
                    equipo,
                    app.posnet.equipo,
                    BuildConfig.VERSION_NAME
                )
                // A null reason means the panel raised no objection, and nothing is logged.
                if (motivo != null) {
                    Registro.aviso("terminal_sin_caja", "motivo" to motivo)
                }
            } catch (_: ApiError) {
                // Un error al reportar no frena la entrada del operador.
            }
        }
        // Con el puesto de caja, carga el catálogo apenas entra el staff.
        if (puestos.contains(Puesto.CAJA)) {
            try {
                app.catalogo.cargar()
            } catch (_: ApiError) {
            }
        }
    }

    // The dialog's confirm callback repeats the summary request, this time passing the entered
    // key.
    if (clavePedida) {
        DialogoDeClaveDelResumen(
            pideClave,
            { clave ->
                imprimiendo = true
                resumen = null
                clavePedida = false
                scope.launch {
                    resumen = try {
                        val datos = app.api.resumen(clave)
                        // Success depends only on imprimir returning true. On failure,
                        // motivoSinImprimir is appended when it is not null, giving e.g. "No salió
                        // el resumen. <reason>".
                        if (app.posnet.imprimir(ticketDelResumen(datos, app.posnet.nombre).dibujar())) true to "Resumen impreso."
                        else false to listOfNotNull(
                            "No salió el resumen.",
                            app.posnet.motivoSinImprimir
                        ).joinToString(" ")
                    } catch (e: ClaveDelResumen) {
                        // El panel pide PIN: si no lo mandamos o está mal, se vuelve a pedir acá
                        // con el mensaje del panel (motivo puntual, no un genérico).
                        pideClave = if (e.estado == "summary_pin_required" && clave == null) null else e.message
                        clavePedida = true
                        // No banner while the dialog is reopened.
                        null
                    } catch (e: ApiError) {
                        false to (e.message ?: "No se pudo armar el resumen.")
                    } finally {
                        // Runs after either catch as well, so the button is always re-enabled.
                        imprimiendo = false
                    }
                }
            },
            { clavePedida = false; pideClave = null }
        )
    }

    Column(Modifier.fillMaxSize()) {
        // Barra de la terminal: quién opera, el puesto activo, la versión, el resumen y la cuenta.
        Row(
            Modifier.fillMaxWidth().background(Paleta.superficie)
                .padding(start = 16.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    staff.nombre.ifBlank { staff.email },
                    color = Paleta.texto,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Row {
                    val puestoActual = puestos.getOrNull(pestana)?.titulo
                    // weight with fill = false lets this text shrink and ellipsize, so the version
                    // text next to it keeps its space.
                    Text(
                        listOfNotNull(puestoActual, staff.puesto).joinToString(" · "),
                        modifier = Modifier.weight(1f, fill = false),
                        color = Paleta.apagado,
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // La versión instalada, siempre visible.
                    Text(
                        " · v${BuildConfig.VERSION_NAME}",
                        color = Paleta.apagado,
                        fontSize = 13.sp,
                        maxLines = 1
                    )
                }
            }
            // Imprime el resumen del turno; deshabilitado mientras imprime.
            TextButton(
                onClick = {
                    imprimiendo = true
                    resumen = null
                    clavePedida = false
                    scope.launch {
                        // The button always tries without a key first. A key is only asked for
                        // when the panel answers with ClaveDelResumen.
                        resumen = try {
                            val datos = app.api.resumen(null)
                            if (app.posnet.imprimir(
                                    ticketDelResumen(datos, app.posnet.nombre).dibujar()
                                )
                            ) {
                                true to "Resumen impreso."
                            } else {
                                false to listOfNotNull(
                                    "No salió el resumen.",
                                    app.posnet.motivoSinImprimir
                                ).joinToString(" ")
                            }
                        } catch (e: ClaveDelResumen) {
                            // El panel pide PIN: se pide acá sin mensaje, o con el motivo
                            // puntual del panel si es otro.
                            pideClave = if (
                                e.estado == "summary_pin_required"
                            ) {
                                // Any "summary_pin_required" here opens the dialog without a
                                // message, because no key was sent yet.
                                null
                            } else {
                                e.message
                            }
                            clavePedida = true
                            null
                        } catch (e: ApiError) {
                            false to (e.message ?: "No se pudo armar el resumen.")
                        } finally {
                            imprimiendo = false
                        }
                    }
                },
                enabled = !imprimiendo
            ) {
                Text(
                    if (imprimiendo) "Imprimiendo…" else "Imprimir resumen",
                    color = Paleta.violetaClaro,
                    maxLines = 1
                )
            }
            MenuDeLaCuenta(staff, onSalir)
        }

        // The Pair is destructured. ok picks the success or danger color.
        resumen?.let { (ok, mensaje) ->
            Box(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
                Aviso(mensaje, if (ok) Paleta.exito else Paleta.peligro)
            }
        }

        // With one post or none, no tab row is shown and pestana stays at 0.
        if (puestos.size > 1) {
            TabRow(selectedTabIndex = pestana, containerColor = Paleta.superficie2) {
                puestos.forEachIndexed { i, puesto ->
                    Tab(
                        selected = pestana == i,
                        onClick = { pestana = i },
                        text = { Text(puesto.titulo) }
                    )
                }
            }
        }

        // Cada pestaña ocupa el resto del alto.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // An empty post list makes getOrNull(0) return null, which shows the no-post notice
            // instead of a screen.
            when (puestos.getOrNull(pestana)) {
                null -> Column(Modifier.padding(24.dp)) {
                    Aviso(
                        "Tu usuario no tiene un puesto que se use en el posnet (caja, barra o puerta). Pedile al encargado que te asigne uno en el panel de Lunaria.",
                        Paleta.aviso
                    )
                }
                Puesto.CAJA -> CajaPantalla(app)
                Puesto.BARRA -> BarraPantalla(app)
                // The two flags come from the roles. Admin turns both on, while "boleteria" or
                // "portero" each turn on only their own.
                Puesto.PUERTA -> PuertaPantalla(
                    app,
                    staff.tiene("boleteria") || staff.tiene("admin"),
                    staff.tiene("portero") || staff.tiene("admin")
                )
            }
        }
    }
}

/**
 * Cuenta de la terminal bajo un ícono: email, versión y salir de la cuenta.
 */
@Composable
private fun MenuDeLaCuenta(staff: Staff, onSalir: () -> Unit) {
    // Local open/closed state. It is lost when the menu leaves composition.
    var abierto by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { abierto = true }) {
            Text("Cta.", color = Paleta.apagado, fontWeight = FontWeight.Bold)
        }
        DropdownMenu(
            expanded = abierto,
            onDismissRequest = { abierto = false },
            containerColor = Paleta.superficie2
        ) {
            Text(
                staff.email,
                color = Paleta.apagado,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
            )
            // La versión y su código de compilación.
            Text(
                "Versión ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                color = Paleta.apagado,
                fontSize = 13.sp,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
            )
            HorizontalDivider(color = Paleta.linea)
            DropdownMenuItem(
                text = { Text("Cerrar cuenta", color = Paleta.texto) },
                onClick = { abierto = false; onSalir() },
                leadingIcon = { Icon(Icons.Filled.ExitToApp, null, tint = Paleta.violetaClaro) }
            )
        }
    }
}
