/*
 * Builds the confirm dialog, the result screen and the printed ticket for a courtesy, which gives
 * away an entry or products without charging. DialogoDeCortesia collects an optional recipient
 * name and, when needed, a numeric key, then calls the caller's suspend emitir function. If that
 * call throws ClaveDeCortesia, the dialog switches to asking for the key. The issued Cortesia is
 * then shown by CortesiaEmitida and printed by ticketDeCortesia. Both of those branch the same
 * way: an entry when entrada is present, a product list otherwise.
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.rendato.point.data.ApiError
import app.rendato.point.data.ClaveDeCortesia
import app.rendato.point.data.Cortesia
import app.rendato.point.device.TicketImpreso

import kotlinx.coroutines.launch

/**
 * Cortesías: regalar una entrada o productos, sin cobrar. Sale como un
 * ticket con QR y queda en Invitaciones con quién la emitió y la hora.
 */

/**
 * Confirmar una cortesía. Va a Invitaciones con el nombre al que se regala
 * y la hora; si hace falta clave, la pide.
 */
@Composable
fun DialogoDeCortesia(
    que: String,
    valor: Double?,
    conClave: Boolean,
    emitir: suspend (clave: String?, invitado: String?) -> Unit,
    onCerrar: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts from conClave but can later be forced to true by a ClaveDeCortesia failure; nothing
    // sets it back to false.
    var pideClave by remember { mutableStateOf(conClave) }
    var clave by remember { mutableStateOf("") }
    var invitado by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // While true, this disables both buttons and outside-tap dismissal, and it makes regalar
    // return early.
    var ocupado by remember { mutableStateOf(false) }

    fun regalar() {
        // Stops a second launch when a double tap lands before recomposition has disabled the
        // button.
        if (ocupado) return
        ocupado = true
        error = null
        scope.launch {
            try {
                // The key is sent only when its field is visible and not blank. The name is
                // trimmed, so "  Ana " is sent as "Ana" and "   " is sent as null. onCerrar runs
                // only if emitir returns without throwing.
                emitir(clave.takeIf { pideClave && it.isNotBlank() }, invitado.trim().takeIf { it.isNotBlank() })
                onCerrar()
            } catch (e: ClaveDeCortesia) {
                // A key rejection shows the key field and clears the typed digits. That keeps the
                // confirm button disabled until at least four digits are entered again.
                pideClave = true
                clave = ""
                error = e.message
            } catch (e: ApiError) {
                // Other API errors leave the form as it is and only show the message. Exceptions
                // of any other type are not caught here.
                error = e.message
            } finally {
                // Runs after success too, so the busy flag is cleared even after onCerrar.
                ocupado = false
            }
        }
    }

    // Outside taps close the dialog only when no emission is running.
    AlertDialog(
        containerColor = Paleta.superficie,
        onDismissRequest = { if (!ocupado) onCerrar() },
        title = { Text("Cortesía") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(que, color = Paleta.texto, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // With a value the text begins "Vale " plus precio(valor); with null the price
                // sentence is left out.
                Text(
                    (valor?.let { "Vale ${precio(it)}. " } ?: "") +
                        "No es una venta: queda en Invitaciones a tu nombre, con la hora.",
                    color = Paleta.apagado,
                    fontSize = 14.sp,
                )
                // Para quién va.
                OutlinedTextField(
                    value = invitado,
                    onValueChange = { invitado = it.take(120) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Para quién va (nombre)") },
                    singleLine = true,
                )
                if (pideClave) {
                    // Input keeps only digits, up to 8, so "12a34" becomes "1234". The confirm
                    // button needs at least 4 digits, which leaves 4 to 8 digits accepted.
                    OutlinedTextField(
                        value = clave,
                        onValueChange = { clave = it.filter(Char::isDigit).take(8) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Clave operativa") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                    )
                }
                // Cleared at the start of every attempt, so only the latest failure is shown.
                error?.let { Aviso(it) }
            }
        },
        confirmButton = {
            Button(
                onClick = ::regalar,
                enabled = !ocupado && (!pideClave || clave.length >= 4),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Paleta.regalo,
                    contentColor = Paleta.sobreRegalo,
                ),
            ) { Text(if (ocupado) "Emitiendo…" else "REGALAR", fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = onCerrar, enabled = !ocupado) { Text("Cancelar") }
        },
    )
}

/** Resultado de una cortesía emitida: qué se regaló, a quién, y seguir o reimprimir. */
@Composable
fun CortesiaEmitida(
    c: Cortesia,
    sinImprimir: String?,
    onSeguir: () -> Unit,
    onReimprimir: () -> Unit,
) {
    // For an entry the lines are the tanda (or "Entrada") plus "DNI x" when a DNI exists.
    // Otherwise each product pair becomes a line such as "2× Agua". No entry and no products gives
    // an empty list.
    val detalle = c.entrada?.let {
        listOfNotNull(it.tanda ?: "Entrada", it.dni?.let { d -> "DNI $d" })
    } ?: c.productos.map { (producto, cantidad) -> "$cantidad× $producto" }
    // "Emitió" joins the non-blank issuer and time with " · ", so issuer "Ana" with a blank time
    // shows just "Ana". The "Para" row appears only when invitado is set.
    Veredicto(
        ok = true,
        titulo = "CORTESÍA",
        lineas = detalle,
        datos = listOfNotNull(
            c.invitado?.let { "Para" to it },
            "Emitió" to listOf(c.emitio, c.hora).filter { it.isNotBlank() }.joinToString(" · "),
            "Vale" to precio(c.valor),
        ),
        detalle = listOfNotNull(
            if (c.entrada != null) "Entra con el QR del ticket."
            else "Retira en la barra con el QR del ticket.",
            when (c.comprobantes.size) {
                // No comprobantes adds no sentence. One uses the singular, and 3 gives "Los 3
                // envases…". The sentences are joined with single spaces.
                0 -> null
                1 -> "El envase va con su comprobante sin cargo: al irse lo entrega en la caja."
                else -> "Los ${c.comprobantes.size} envases van con su comprobante sin cargo: al irse los entrega en la caja."
            },
        ).joinToString(" "),
        color = Paleta.regalo.copy(alpha = 0.9f),
    ) {
        // Shown only when the caller passes a non-null message.
        sinImprimir?.let { Aviso(it, color = Paleta.noche) }
        BotonGrande("Seguir", color = Paleta.noche, onClick = onSeguir)
        BotonSecundario("Reimprimir", onClick = onReimprimir)
    }
}

/** El ticket impreso de la cortesía. */
fun ticketDeCortesia(c: Cortesia): TicketImpreso {
    // Mirrors the screen's branching but builds label/value pairs. A missing tanda yields
    // ("Entrada", "Entrada"), and each product becomes ("2× Agua", "") with an empty value.
    val renglones = c.entrada?.let {
        listOfNotNull(it.tanda?.let { tanda -> "Entrada" to tanda } ?: ("Entrada" to "Entrada"), it.dni?.let { d -> "DNI" to d })
    } ?: c.productos.map { (producto, cantidad) -> "$cantidad× $producto" to "" }
    // The recipient row goes after the items and only when a name was given.
    val para = c.invitado?.let { "Para" to it }
    // The total shows the word CORTESÍA instead of an amount. The footer drops the issuer line
    // when TicketImpreso.persona returns null and drops the time when it is blank.
    return TicketImpreso(
        encabezado = c.evento ?: "Fiesta Ejemplo",
        subtitulo = "Cortesía",
        lineas = renglones + listOfNotNull(para),
        total = "CORTESÍA",
        qr = c.qr,
        pie = listOfNotNull(
            TicketImpreso.persona(c.emitio)?.let { "Emitió: $it" },
            c.hora.takeIf { it.isNotBlank() },
            if (c.entrada != null) "Presentá este QR en la puerta"
            else "Presentá este QR en la barra",
        ),
    )
}
