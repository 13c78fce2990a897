package app.rendato.point.ui

import androidx.compose.runtime.MutableState

import app.rendato.point.RendaToPointApp
import app.rendato.point.data.Cortesia

/** (Re)imprime la entrada de una cortesía (no repite la cortesía). */
suspend fun imprimirCortesiaEntrada(
    c: Cortesia,
    app: RendaToPointApp,
    entradasSinImprimir: MutableState<String?>,
) = imprimirCortesia(app, entradasSinImprimir, c)
