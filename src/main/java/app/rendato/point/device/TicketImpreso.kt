/*
 * Renders a receipt into a white ARGB bitmap for printing. dibujar works in two passes: it first
 * adds up the height of every block, then creates the bitmap and draws the logo, header, optional
 * subtitle, lines, total, sections, QR and footer from top to bottom, advancing y by the same
 * amounts. The companion holds one shared logo, which cargarLogo must load before dibujar can
 * include it. It also holds helpers that wrap text, shorten it with an ellipsis and draw QR codes.
 */
package app.rendato.point.device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface

import app.rendato.point.R

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Ticket para imprimir: se dibuja como mapa de bits en un `Canvas`.
 */
data class TicketImpreso(
    val encabezado: String,
    val subtitulo: String?,
    val lineas: List<Pair<String, String>>,
    val total: String?,
    val qr: String?,
    val pie: List<String>,
    val secciones: List<Seccion> = emptyList()
) {

    /**
     * Grupo de renglones con título. Con [totalGrande] el total se dibuja
     * con letra más grande.
     */
    data class Seccion(
        val titulo: String,
        val lineas: List<Pair<String, String>>,
        val total: String? = null,
        val totalGrande: Boolean = false
    )

    /**
     * Dibuja el ticket en un mapa de bits del ancho dado; el logo ocupa el 36 %
     * del ancho.
     */
    fun dibujar(ancho: Int = ANCHO): Bitmap {
        val negro = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 24f
        }
        val negrita = Paint(negro).apply { typeface = Typeface.DEFAULT_BOLD }
        val titulo = Paint(negrita).apply {
            textSize = 34f
            textAlign = Paint.Align.CENTER
        }
        val grande = Paint(negrita).apply { textSize = 34f }
        val centro = Paint(negro).apply { textAlign = Paint.Align.CENTER }

        /**
         * The QR side is 80% of the width, for example 307 px at the default 384.
         */
        val lado = if (qr == null) 0 else (ancho * 0.8f).toInt()
        /**
         * The footer is wrapped before the height is added up, because each wrapped line adds 30
         * px.
         */
        val pie = this.pie.flatMap { partir(it, centro, ancho - 24f) }

        /**
         * The volatile logo is read once, so the measuring and drawing code use the same bitmap
         * even if cargarLogo runs meanwhile.
         */
        val logoImg = logo
        /**
         * The scaled height keeps the aspect ratio at 36% of the width: a 200×100 logo at 384
         * becomes 138 px wide and 100*138/200 = 69 px high.
         */
        val altoLogo = if (logoImg == null) 0 else (logoImg.height * (ancho * 0.36f).toInt() / logoImg.width)

        /**
         * Each increment here must match the y steps in the drawing code below; changing only one
         * side clips the content or leaves blank space.
         */
        var alto = 20f
        if (logoImg != null) alto += altoLogo + 18f
        alto += 34f + 10f
        if (subtitulo != null) alto += 30f
        alto += 16f
        /**
         * A total adds 48 px: a 16 px gap for the rule plus one 32 px row.
         */
        alto += lineas.size * 32f + if (total == null) 0f else 48f
        // Like the footer, each section title is wrapped (at least one line) before adding it up.
        val titulos = secciones.map { partir(it.titulo.uppercase(), negrita, ancho - 24f).ifEmpty { listOf("") } }
        for ((i, sec) in secciones.withIndex()) {
            // título + filete + separación = 58 px, y 30 más por cada renglón de título de más
            alto += 58f + (titulos[i].size - 1) * 30f + sec.lineas.size * 32f +
                if (sec.total == null) 0f else if (sec.totalGrande) 62f else 48f
        }
        if (qr != null) alto += lado + 24f
        alto += 40f + pie.size * 30f

        /**
         * The summed height is truncated to whole pixels.
         */
        val bmp = Bitmap.createBitmap(ancho, alto.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        val m = 12f
        val cx = ancho / 2f
        var y = 20f

        if (logoImg != null) {
            val x = (ancho - (ancho * 0.36f).toInt()) / 2f
            c.drawBitmap(
                logoImg,
                Rect(0, 0, logoImg.width, logoImg.height),
                RectF(x, y, x + (ancho * 0.36f).toInt(), y + altoLogo),
                null
            )
            y += altoLogo + 18f
        }
        y += 34f
        /**
         * The header is cut to 22 characters and the subtitle to 30, with no ellipsis.
         */
        c.drawText(encabezado.take(22), cx, y, titulo)
        y += 10f
        if (subtitulo != null) {
            y += 30f
            c.drawText(subtitulo.take(30), cx, y, centro)
        }
        y += 16f
        c.drawLine(m, y, ancho - m, y, negro)

        /**
         * Advances y by one 32 px row and right-aligns the value izq px from the right edge. The
         * label is shortened to the space left minus a 10 px gap: at width 384 with izq 12 and a
         * 60 px value, the label gets 290 px.
         */
        fun renglon(izq: Int, eti: String, valor: String, p: Paint = negro) {
            y += 32f
            val anchoDelValor = p.measureText(valor)
            c.drawText(ajustar(eti, p, ancho - 2 * izq - anchoDelValor - 10f), izq.toFloat(), y, p)
            c.drawText(valor, ancho - izq - anchoDelValor, y, p)
        }
        lineas.forEach { (eti, valor) -> renglon(12, eti, valor) }
        if (total != null) {
            y += 16f
            c.drawLine(m, y, ancho - m, y, negro)
            renglon(12, "TOTAL", total, negrita)
        }
        secciones.forEachIndexed { i, sec ->
            // título en mayúsculas, subrayado por un filete
            y += 12f
            titulos[i].forEach { y += 30f; c.drawText(it, m, y, negrita) }
            y += 8f
            c.drawLine(m, y, ancho - m, y, negro)
            y += 8f
            sec.lineas.forEach { (eti, valor) -> renglon(12, eti, valor) }
            // The large total moves y by 16 + 46 = 62 px, which matches the 62 counted for
            // totalGrande.
            if (sec.total != null && sec.totalGrande) {
                // Total destacado: importe en letra grande.
                y += 16f
                c.drawLine(m, y, ancho - m, y, negro)
                y += 46f
                val w = grande.measureText(sec.total)
                c.drawText("TOTAL", m, y, negrita)
                c.drawText(sec.total, ancho - m - w, y, grande)
            } else if (sec.total != null) {
                y += 16f
                // An ordinary section total gets a rule only across the right half.
                c.drawLine(cx, y, ancho - m, y, negro)
                renglon(12, "Total", sec.total, negrita)
            }
        }
        if (qr != null) {
            y += 24f
            // The QR is centered horizontally and drawn with its top at y.
            c.drawBitmap(qrBitmap(qr, lado), (ancho - lado) / 2f, y, null)
            y += lado
        }
        pie.forEach { linea ->
            y += 30f
            c.drawText(linea, cx, y, centro)
        }
        return bmp
    }

    companion object {
        /** Ancho por defecto del ticket, en píxeles. */
        const val ANCHO = 384

        /** Logo del ticket; null si no se pudo cargar. */
        @Volatile private var logo: Bitmap? = null

        /** Carga el logo desde los recursos; si falla, queda sin logo. */
        fun cargarLogo(context: Context) {
            // Any exception while decoding leaves the ticket without a logo.
            logo = runCatching {
                BitmapFactory.decodeResource(context.resources, R.drawable.logo_ticket)
            }.getOrNull()
        }

        /**
         * Nombre para mostrar, o null si está vacío o parece un correo.
         */
        fun persona(nombre: String?): String? =
            nombre?.trim()?.takeIf { it.isNotEmpty() && '@' !in it }

        /** Parte el texto en renglones que quepan en el ancho. */
        fun partir(texto: String, paint: Paint, maximo: Float): List<String> {
            val lineas = mutableListOf<String>()
            var actual = ""
            // Splits on single spaces and drops blank pieces, so runs of spaces collapse.
            for (palabra in texto.split(' ').filter { it.isNotBlank() }) {
                val candidata = if (actual.isEmpty()) palabra else "$actual $palabra"
                // The first word of a line is always accepted even if it is too wide; ajustar
                // shortens it afterwards.
                if (actual.isEmpty() || paint.measureText(candidata) <= maximo) {
                    actual = candidata
                } else {
                    lineas += actual
                    actual = palabra
                }
            }
            if (actual.isNotEmpty()) lineas += actual
            // Empty or all-blank text gives an empty list.
            return lineas.map { ajustar(it, paint, maximo) }
        }

        private fun ajustar(texto: String, paint: Paint, maximo: Float): String {
            if (paint.measureText(texto) <= maximo) return texto
            var n = texto.length
            // Removes characters until the text plus "…" fits. It stops at one character, so a
            // very narrow maximo can still be exceeded.
            while (n > 1 && paint.measureText(texto.take(n) + "…") > maximo) n--
            return texto.take(n) + "…"
        }

        /** Código QR del texto, en negro sobre blanco. */
        fun qrBitmap(texto: String, lado: Int): Bitmap {
            val matriz = QRCodeWriter().encode(
                texto,
                BarcodeFormat.QR_CODE,
                lado,
                lado,
                mapOf(EncodeHintType.MARGIN to 1)
            )
            val bmp = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888)
            for (x in 0 until lado) {
                for (y in 0 until lado) {
                    // Copies the matrix one pixel at a time, black where the module is set.
                    bmp.setPixel(x, y, if (matriz[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            return bmp
        }
    }
}
