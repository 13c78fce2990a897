/*
 * Builds the shift summary for printing: a dialog that collects a numeric key and passes it to
 * onImprimir, and a function that turns a Resumen into a TicketImpreso. The dialog keeps only the
 * typed key as its own state. The caller decides what to do with the key and sends back a motivo
 * to display. ticketDelResumen sorts each section's lines by ORDEN_DEL_DETALLE and formats amounts
 * with precio. It also adds a placeholder section when there are none, and a final attention
 * section when there are items to return.
 */
package app.rendato.point.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.rendato.point.data.Resumen
import app.rendato.point.device.TicketImpreso

/** Orden del desglose. */
private val ORDEN_DEL_DETALLE = listOf("QR", "Posnet", "Otro posnet", "Efectivo")

/**
 * La clave que pide imprimir el resumen.
 *
 * @param motivo el aviso que se muestra bajo el campo; null si no hay ninguno.
 */
@Composable
fun DialogoDeClaveDelResumen(
    motivo: String?,
    onImprimir: (clave: String) -> Unit,
    onCerrar: () -> Unit,
) {
    // The key lives only while the dialog is composed, so it starts empty each time the dialog is
    // shown again.
    var clave by remember { mutableStateOf("") }

    // Back or tapping outside calls onCerrar, the same as Cancelar, so the caller alone decides
    // when the dialog goes away.
    AlertDialog(
        onDismissRequest = onCerrar,
        containerColor = Paleta.superficie,
        title = {
            Text(
                "Imprimir resumen",
                color = Paleta.texto,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Para imprimir el resumen de turno hace falta la clave que configuró el encargado.",
                    color = Paleta.apagado,
                    fontSize = 14.sp,
                )
                // Every change is cleaned: non-digits are dropped and the result is cut to 8
                // characters, so pasting "12a34567890" leaves "12345678". Together with the
                // button's length check, only 4 to 8 digits can reach onImprimir.
                OutlinedTextField(
                    value = clave,
                    onValueChange = { clave = it.filter(Char::isDigit).take(8) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Clave") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // When the caller passes no motivo, nothing is drawn below the field.
                motivo?.let { Aviso(it) }
            }
        },
        confirmButton = {
            Button(
                onClick = { onImprimir(clave) },
                enabled = clave.length >= 4,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Paleta.violeta,
                    contentColor = Color.White,
                ),
            ) { Text("Imprimir", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onCerrar) {
                Text("Cancelar", color = Paleta.apagado)
            }
        },
    )
}

/**
 * El resumen como ticket. Respeta el orden del desglose; en las secciones sin total, las
 * cantidades de cada partida van entre paréntesis.
 */
fun ticketDelResumen(r: Resumen, equipo: String): TicketImpreso =
    TicketImpreso(
        encabezado = "Resumen de turno",
        subtitulo = listOfNotNull(r.evento, r.fecha).joinToString(" · "),
        lineas = listOfNotNull(
            "Operador" to r.usuario,
            "Impreso" to r.generado,
            "Equipo" to equipo,
            if (!r.eventoActivo) "Evento" to "cerrado" else null,
        ),
        total = null,
        qr = null,
        secciones = r.secciones.map { s ->
            val detallada = s.total != null
            // Known labels sort by their position in ORDEN_DEL_DETALLE, and unknown ones get its
            // size (4), so they follow Efectivo in their original order. For example, Efectivo,
            // Vales, QR becomes QR (0), Efectivo (3), Vales (4).
            val lineas = s.lineas
                .sortedBy { ORDEN_DEL_DETALLE.indexOf(it.etiqueta).takeIf { i -> i >= 0 } ?: ORDEN_DEL_DETALLE.size }
                .map {
                    // Branch order matters: a line without monto shows its count, or nothing, even
                    // inside a section with a total.
                    when {
                        it.monto == null ->
                            it.etiqueta to (it.cantidad?.toString() ?: "")
                        // In a section with a total, only the amount is printed and the quantity
                        // is dropped. Without a total, a quantity of 3 prints the label as "QR
                        // (3)".
                        detallada ->
                            it.etiqueta to precio(it.monto)
                        else ->
                            (if (it.cantidad != null) "${it.etiqueta} (${it.cantidad})" else it.etiqueta) to
                                precio(it.monto)
                    }
                }
                .let { parte ->
                    // «Detalle:» encabeza las partidas de una sección con total.
                    if (detallada) listOf("Detalle:" to "") + parte else parte
                }
            // Only sections that carry a total get a highlighted total. The others keep a null
            // total.
            TicketImpreso.Seccion(
                titulo = s.titulo,
                lineas = lineas,
                total = s.total?.let(::precio),
                totalGrande = detallada,
            )
        }
            .ifEmpty {
                // With no sections, the ticket still gets one body section. This happens before
                // the return check, so a summary with only pending returns prints both sections.
                listOf(TicketImpreso.Seccion("Sin movimientos", listOf("En este evento" to "—")))
            }
            .let { todas ->
                if (r.aDevolver > 0) {
                    // aDevolver is compared as a count, so zero or less adds nothing, while the
                    // amount printed comes from aDevolverMonto. The section always lands last.
                    todas + TicketImpreso.Seccion(
                        titulo = "Atención",
                        lineas = listOf(
                            "A devolver en MP (${r.aDevolver})" to precio(r.aDevolverMonto),
                        ),
                    )
                } else {
                    todas
                }
            },
        pie = listOf(
            "QR y posnet ya están en MP",
            "",
            "Recibió: _______________",
        ),
    )
