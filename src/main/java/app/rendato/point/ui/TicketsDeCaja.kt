/*
 * The cashier's printed tickets: one per comanda (venue, event, lines, total, payment and the
 * comanda key as the QR the bar scans) followed by a deposit receipt for each envase it carries,
 * the courtesy ticket with its receipts, and the test ticket. Every print goes through
 * imprimirTickets, which stops at the first ticket that does not come out and leaves the printer's
 * reason in sinImprimir, so the screen can offer to reprint. imprimirComandas also keeps what it
 * printed as ultimoTicket; reimprimir prints the comandas again with the deposit receipts the
 * server reissues as reprints.
 */
package app.rendato.point.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.rendato.point.RendaToPointApp
import app.rendato.point.data.ApiError
import app.rendato.point.data.Comanda
import app.rendato.point.data.Cortesia
import app.rendato.point.device.TicketImpreso
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Las últimas comandas impresas, para "Reimprimir el último". Vacía hasta la primera venta. */
internal var ultimoTicket: List<Comanda> by mutableStateOf(emptyList())

/** Imprime las comandas (y sus comprobantes de depósito) y las deja como [ultimoTicket]. */
internal suspend fun imprimirComandas(app: RendaToPointApp, sinImprimir: MutableState<String?>, comandas: List<Comanda>) {
    ultimoTicket = comandas
    imprimirTickets(app, sinImprimir, ticketsDe(comandas))
}

// Cada comanda seguida de sus comprobantes de depósito.
private fun ticketsDe(comandas: List<Comanda>) =
    comandas.flatMap { c -> listOf(ticketDeComanda(c)) + c.comprobantes.map(::ticketDeComprobante) }

/** Vuelve a imprimir las comandas, con sus comprobantes de depósito reimpresos por el servidor. */
internal suspend fun reimprimir(app: RendaToPointApp, sinImprimir: MutableState<String?>, comandas: List<Comanda>) {
    val reimpresos = try {
        app.api.reimprimirEnvases(comandas.flatMap { c -> c.comprobantes.map { it.uuid } }).associateBy { it.uuid }
    } catch (e: ApiError) {
        sinImprimir.value = e.message
        return
    }
    imprimirTickets(app, sinImprimir, ticketsDe(comandas.map { c -> c.copy(comprobantes = c.comprobantes.mapNotNull { reimpresos[it.uuid] }) }))
}

/** Imprime la cortesía y los comprobantes de sus envases. */
internal suspend fun imprimirCortesia(app: RendaToPointApp, sinImprimir: MutableState<String?>, cortesia: Cortesia) {
    imprimirTickets(app, sinImprimir, listOf(ticketDeCortesia(cortesia)) + cortesia.comprobantes.map(::ticketDeComprobante))
}

// Se corta en el primero que no sale: el motivo queda a la vista, con cómo reimprimir.
private suspend fun imprimirTickets(app: RendaToPointApp, sinImprimir: MutableState<String?>, tickets: List<TicketImpreso>) {
    val salieron = tickets.all { app.posnet.imprimir(it.dibujar()) }
    sinImprimir.value = if (salieron) null else app.posnet.motivoSinImprimir ?: "No salió el ticket."
}

/** Cómo se pagó, en palabras. */
internal fun medioDePago(metodo: String): String = when (metodo) {
    "cash" -> "Efectivo"
    "external_pos" -> "Tarjeta (otro posnet)"
    "qr" -> "QR"
    "point" -> "Tarjeta"
    else -> metodo
}

/** El ticket de una comanda: lo que se lleva a la barra, con su clave como QR. */
internal fun ticketDeComanda(c: Comanda): TicketImpreso = TicketImpreso(
    encabezado = c.boliche ?: "RendaTo",
    subtitulo = c.evento,
    lineas = c.lineas.map { "${it.cantidad}× ${it.nombre}" to precio(it.subtotal) },
    total = precio(c.pagado),
    qr = c.key,
    pie = listOfNotNull(
        // Con pago mixto, la parte en efectivo va al lado del medio.
        "Pagó con ${medioDePago(c.metodo)}" +
            if (c.efectivo > 0 && c.metodo != "cash") " · ${precio(c.efectivo)} en efectivo" else "",
        listOfNotNull(c.hora, TicketImpreso.persona(c.cajero)?.let { "Cajero: $it" }, c.caja)
            .joinToString(" · ").takeIf(String::isNotBlank),
        "Retirá en la barra con este QR",
    ),
)

/** Ticket para probar la impresora del equipo [nombre]. */
internal fun ticketDePrueba(nombre: String): TicketImpreso = TicketImpreso(
    encabezado = "Ticket de prueba",
    subtitulo = nombre,
    lineas = listOf("Impresora" to "OK"),
    total = null,
    qr = "prueba",
    pie = listOf(SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "AR")).format(Date())),
)
