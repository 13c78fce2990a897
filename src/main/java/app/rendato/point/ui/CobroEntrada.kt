package app.rendato.point.ui

import app.rendato.point.RendaToPointApp
import app.rendato.point.data.CobroPendiente
import app.rendato.point.data.DniLeido
import app.rendato.point.data.TandaPuerta

/** Pide a la API el cobro de las entradas vendidas en la puerta, con la clave que recibe la lambda. */
internal fun cobroEntrada(
    app: RendaToPointApp,
    puerta: TandaPuerta?,
    documento: String?,
    n: Int,
    persona: DniLeido?,
    porMonto: Long?,
): suspend (String) -> CobroPendiente =
    { idem ->
        app.api.cobroDeEntrada(
            puerta?.id,
            documento, n, persona,
            porMonto, idem,
        )
    }
