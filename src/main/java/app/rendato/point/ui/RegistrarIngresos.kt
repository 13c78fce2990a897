/*
 * Validates each sold ticket's QR with the server, one call at a time, and condenses the outcomes
 * into one summary message. The busy flag is cleared even when something throws.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState

import app.rendato.point.RendaToPointApp
import app.rendato.point.data.EntradaVendida

/**
 * Registra el ingreso de las entradas vendidas validando cada QR en el servidor, y deja en
 * [ingresoRegistrado] un resumen con cuántas se registraron y, si faltó alguna, el primer motivo.
 */
suspend fun registrarIngresos(
    entradas: List<EntradaVendida>,
    app: RendaToPointApp,
    ingresoRegistrado: MutableState<String?>,
    registrandoIngreso: MutableState<Boolean>,
) {
    try {
        // Tickets without a QR are dropped here but still count in entradas.size, so the summary
        // reports a partial result.
        val qrs = entradas.mapNotNull { it.qr }
        // Each call's failure is caught separately, so one error doesn't stop the remaining
        // validations.
        val results = qrs.map { runCatching { app.api.validarEntrada(it, true) } }
        val ok = results.count { it.getOrNull()?.ok == true }
        val primerMensaje = results.firstNotNullOfOrNull {
            it.exceptionOrNull()?.message
                ?: it.getOrNull()?.takeIf { v -> !v.ok }?.mensaje
        }
        ingresoRegistrado.value = when {
            ok == entradas.size && ok == 1 -> "Ingreso registrado."
            ok == entradas.size -> "$ok ingresos registrados."
            else -> "Se registraron $ok de ${entradas.size}" +
                (primerMensaje?.let { ": $it" } ?: "") +
                ". El resto se valida con su QR al entrar."
        }
    } finally {
        registrandoIngreso.value = false
    }
}
