package app.rendato.point.ui

import androidx.compose.runtime.MutableState

import app.rendato.point.RendaToPointApp
import app.rendato.point.data.EntradaVendida
import app.rendato.point.data.Puerta

/** (Re)imprime las entradas recién vendidas (no repite la venta). */
suspend fun imprimirEntradasVendidas(
    entradas: List<EntradaVendida>,
    app: RendaToPointApp,
    puerta: MutableState<Puerta?>,
    entradasSinImprimir: MutableState<String?>,
) = imprimir(app, puerta, entradasSinImprimir, entradas)
