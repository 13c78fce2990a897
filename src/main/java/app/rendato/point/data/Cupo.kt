/*
 * Turns a product's remaining quota into a stock label and into a reason that blocks adding one
 * more unit; both give null when the product has no quota.
 */
package app.rendato.point.data

/**
 * Textos sobre el cupo que le queda a un producto.
 */
object Cupo {
    /** "Quedan 6", "Queda 1", "Agotado" — o null si el producto no tiene cupo. */
    fun etiqueta(p: Producto): String? = p.cupoQuedan?.let {
        when {
            // Zero or negative counts, such as -2, read as sold out.
            it <= 0 -> "Agotado"
            it == 1 -> "Queda 1"
            else -> "Quedan $it"
        }
    }

    /**
     * El motivo para no agregar otra unidad del [p]roducto dado lo que ya hay en el pedido
     * ([enElPedido]). Null = todavía se puede agregar. Si está agotado se usa `cupoMotivo`, y
     * solo si falta se arma una frase.
     */
    fun motivoParaNoAgregar(p: Producto, enElPedido: Int): String? = p.cupoQuedan?.let { quedan ->
        if (enElPedido + 1 <= quedan) null
        else if (quedan <= 0)
            // The built sentence is used only when cupoMotivo is null; a null cupoTotal shows as
            // 0.
            p.cupoMotivo ?: "${p.nombre} se agotó: se vendieron las ${p.cupoTotal ?: 0} unidades de esta " +
                "noche. Si hay más, el encargado sube el cupo en el panel."
        else if (quedan == 1) "De ${p.nombre} queda 1 esta noche: ya está en el pedido."
        else "De ${p.nombre} quedan $quedan esta noche: ya están todas en el pedido."
    }
}
