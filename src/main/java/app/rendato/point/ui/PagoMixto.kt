/*
 * Collects the cash part of a split payment in a dialog and shows what is left to charge by QR.
 * The typed text is the only state. Each recomposition derives from it the cash amount, the QR
 * remainder and whether the split is valid, and the chips, notice and confirm button all read
 * those values. Confirming hands onCobrar the cash amount, not the QR remainder. Dismissing or
 * tapping Cancel calls onCerrar.
 */
package app.rendato.point.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DialogoDePagoMixto(total: Double, onCobrar: (Double) -> Unit, onCerrar: () -> Unit) {
    // Kept across recompositions by remember. Every other value below is recomputed from this text
    // on each pass.
    var texto by remember { mutableStateOf("") }
    // The input filter keeps only digits, so this fails to parse only when the field is empty,
    // which gives 0.0.
    val efectivo = texto.toDoubleOrNull() ?: 0.0
    val porQr = total - efectivo
    // Both parts must be strictly positive. Cash equal to the total leaves porQr at 0, which is
    // not a valid split.
    val valido = efectivo > 0 && porQr > 0

    // Quick amounts: half of the total rounded to hundreds, then fixed bills
    val rapidos = (listOf(Math.round(total / 2 / 100) * 100.0) + listOf(5_000.0, 10_000.0, 20_000.0))
        .filter { it > 0 && it < total }
        .distinct()

    AlertDialog(
        onDismissRequest = onCerrar,
        containerColor = Paleta.superficie,
        title = { Text("Pago mixto", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Total ${precio(total)} (precio de QR)", color = Paleta.apagado, fontSize = 14.sp)
                // Input is reduced to at most nine digits, so decimals and signs never reach the
                // text.
                OutlinedTextField(
                    value = texto,
                    onValueChange = { nuevo -> texto = nuevo.filter { it.isDigit() }.take(9) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Recibí en efectivo") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // For example, a total of 12500 gives 6300 (62.5 rounds up to 63), 5000, 10000 and
                // 20000. The filter drops 20000 because it is not below the total.
                if (rapidos.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A chip looks selected when the cash equals its value. Tapping it writes
                        // the whole-number digits, which parse back to that same value.
                        rapidos.take(4).forEach { valor ->
                            Filtro(precio(valor), efectivo == valor, onClick = { texto = valor.toLong().toString() })
                        }
                    }
                }
                when {
                    // Checked first so that full coverage shows this notice. Zero cash matches
                    // neither branch and shows nothing.
                    efectivo >= total -> Aviso("Con eso cubre todo el pedido: cobralo en efectivo.")
                    valido -> {
                        Text("Por QR", color = Paleta.apagado, fontSize = 13.sp)
                        Text(precio(porQr), color = Paleta.texto, fontSize = 32.sp, fontWeight = FontWeight.Black)
                        Text(
                            "Recibí los ${precio(efectivo)} en efectivo antes de cobrar el QR. Si el QR no se paga, se los devolvés.",
                            color = Paleta.apagado, fontSize = 13.sp,
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onCobrar(efectivo) },
                enabled = valido,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Paleta.violeta, contentColor = Color.White),
            ) {
                // The amount appears on the button only when the split is valid, and it matches
                // the disabled state.
                Text(if (valido) "Cobrar ${precio(porQr)} con QR" else "Cobrar con QR", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } },
    )
}
