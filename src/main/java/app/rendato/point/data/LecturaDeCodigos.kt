/*
 * Sorts a raw scanner reading into an entry code (a UUID), an identity document, or an unreadable
 * document kept for display. interpretar checks for a leading UUID first. It then checks for four
 * or more '@' or '"' separators, then for a typed number of 6 to 8 digits, and treats anything
 * else as an entry. parseDni splits the fields and picks the document number by its position.
 * lecturaSana rejects a document that has control characters, odd names or a bad sex letter, and
 * paraSoporte escapes text for support staff.
 */
package app.rendato.point.data

/**
 * Interpreta las lecturas del escáner: una entrada (UUID) o un documento.
 *
 * Lo único que se confía de un documento es el número. Si la lectura parece un documento
 * pero no es sana, se devuelve como ilegible para mostrarla.
 */
object LecturaDeCodigos {

    /**
     * Matches five hex blocks of 8, 4, 4, 4 and 12 digits, each optionally separated by one
     * non-hex character, so spaces or no separators still match.
     */
    private const val UUID_SUELTO =
        "([0-9a-f]{8})[^0-9a-f]?([0-9a-f]{4})[^0-9a-f]?([0-9a-f]{4})[^0-9a-f]?" +
            "([0-9a-f]{4})[^0-9a-f]?([0-9a-f]{12})"
    private val uuidSuelto = Regex(UUID_SUELTO, RegexOption.IGNORE_CASE)
    /**
     * Allows leading non-hex junk before the UUID.
     */
    private val uuidAlInicio = Regex("^[^0-9a-f]*$UUID_SUELTO", RegexOption.IGNORE_CASE)
    private val control = Regex("[\\x00-\\x1F\\x7F]")

    /** Un nombre/apellido real no lleva símbolos raros. */
    private val nombreSano = Regex("^[\\p{L}\\p{N} '.,-]+$")

    fun interpretar(raw: String): Escaneo {
        // Si la lectura empieza con un UUID, es una entrada.
        if (empiezaConUuid(raw)) return Escaneo.Entrada(normalizar(raw))

        val s = normalizar(raw)
        if (pareceDni(s)) {
            // normalizar only strips control characters and trims a document-like reading, so s
            // keeps its separators; lecturaSana is given raw so it can see those control
            // characters.
            val leido = parseDni(s)
            // Solo se acepta el documento si la lectura es sana; si no, se muestra como ilegible.
            return if (leido != null && lecturaSana(raw)) Escaneo.Documento(leido) else Escaneo.Ilegible(s)
        }

        // Documento tipeado a mano: solo número, sin puntos ni espacios.
        val tipeado = s.replace(Regex("[.\\s]"), "")
        // A 9-digit number fails here and ends up as an entry; a typed number is accepted without
        // lecturaSana.
        if (tipeado.matches(Regex("^\\d{6,8}$"))) {
            parseDni(tipeado)?.let { return Escaneo.Documento(it) }
        }
        // Lo demás se trata como entrada.
        return Escaneo.Entrada(s)
    }

    /** Limpia el código; si es un UUID lo deja en minúsculas y con guiones. */
    fun normalizar(raw: String): String {
        // Control characters are removed anywhere in the text, not only at the ends.
        val s = control.replace(raw, "").trim()
        // Un documento que no empieza con UUID se deja como está.
        if (pareceDni(s) && !empiezaConUuid(s)) return s
        // Busca un UUID en cualquier parte, con o sin separadores entre sus bloques.
        val m = uuidSuelto.find(s) ?: return s
        // groupValues[0] is the whole match, so drop(1) keeps the five blocks, e.g.
        // "ABCDEF01ABCDABCDABCDABCDEF012345" becomes "abcdef01-abcd-abcd-abcd-abcdef012345".
        return m.groupValues.drop(1).joinToString("-").lowercase()
    }

    // Ignora los caracteres de control antes de buscar el UUID.
    fun empiezaConUuid(raw: String): Boolean =
        uuidAlInicio.containsMatchIn(control.replace(raw, ""))

    /**
     * No distingue un DNI válido de uno inválido ni una mala lectura. Solo responde si la
     * lectura PUDO ser un documento: si tiene un separador conocido.
     */
    fun pareceDni(raw: String): Boolean = separadorConocido(raw) != null

    /** '@' o '"' cuando aparecen al menos 4 veces; null si ninguno. */
    private fun separadorConocido(raw: String): Char? = when {
        // '@' is tested first, so it wins when both characters reach four.
        raw.count { it == '@' } >= 4 -> '@'
        raw.count { it == '"' } >= 4 -> '"'
        else -> null
    }

    /** Sin separador conocido, usa el símbolo más repetido (más de 3 veces). */
    private fun separador(raw: String): Char? {
        separadorConocido(raw)?.let { return it }
        // '/', '-', '.' and '_' are excluded because they occur inside dates and numbers; on a
        // tie, the first symbol encountered wins.
        return raw.filter { !it.isLetterOrDigit() && !it.isWhitespace() && it !in "/-._" }
            .groupingBy { it }
            .eachCount()
            .filterValues { it > 3 }
            .maxByOrNull { it.value }
            ?.key
    }

    /**
     * Leading zeros are dropped, so "01234567" becomes "1234567".
     */
    private fun limpiarDni(v: String) = v.filter { it.isDigit() }.trimStart('0')
    /**
     * A dash-separated date becomes slash-separated; null stays null.
     */
    private fun fecha(v: String?): String? = v?.trim()?.replace('-', '/')

    /** "Un número de DNI": de 6 a 8 dígitos, ni más ni menos. */
    private fun esNumeroDeDni(v: String): Boolean = v.matches(Regex("^\\d{6,8}$"))

    /**
     * Sin campos reconocibles se busca un número suelto de 7 u 8 dígitos que no esté pegado
     * a otro dígito, a una barra ni a un guión (como en una fecha).
     */
    private fun numeroSuelto(raw: String): String? {
        // The leading group consumes one non-digit character instead of a lookbehind, and the
        // lookahead rejects a following digit, slash or dash.
        val m = Regex("(?:^|[^\\d/-])(\\d{7,8})(?![\\d/-])").find(raw) ?: return null
        return limpiarDni(m.groupValues[1])
    }

    fun parseDni(raw: String): DniLeido? {
        if (raw.isEmpty()) return null
        // Without any separator the default '@' leaves the whole reading as a single field.
        val corte = separador(raw) ?: '@'
        val p = raw.split(corte).map { it.trim() }

        // Formato viejo: empieza con el separador, así que el primer campo queda vacío.
        if (p.size > 10 && p[0].isEmpty()) {
            val dni = limpiarDni(p[1])
            // The length is checked after limpiarDni, so leading zeros can push a value below 6
            // digits.
            if (dni.length in 6..8) {
                return DniLeido(dni, p[5], p[4], p[8], fecha(p[7]), "pdf417_viejo")
            }
        }
        // Busca el campo que es el número de documento.
        val idx = p.indexOfFirst { esNumeroDeDni(it) }
        if (idx >= 0) {
            val dni = limpiarDni(p[idx])
            return when {
                // A single field means the whole reading was only the number.
                p.size == 1 -> DniLeido(dni, "", "", null, null, "tipeado")
                idx == 3 -> DniLeido(dni, p[2], p[1], null, fecha(p.getOrNull(5)), "qr")
                idx == 4 -> DniLeido(dni, p[2], p[1], p[3], fecha(p.getOrNull(6)), "pdf417")
                // Con el número en otra posición no se sabe alinear los demás campos:
                // se devuelve solo el número.
                else -> DniLeido(dni, "", "", null, null, "pdf417")
            }
        }
        // Sin campo de número, se busca un número suelto en la lectura.
        val suelto = numeroSuelto(raw) ?: return null
        // This result has empty names, and nombreSano needs at least one character, so lecturaSana
        // always rejects it.
        return DniLeido(suelto, "", "", null, null, "pdf417")
    }

    /** ¿La lectura trae un documento con datos legibles? */
    fun lecturaSana(raw: String): Boolean {
        // Se toleran saltos de línea al final; cualquier otro carácter de control invalida la lectura.
        if (control.containsMatchIn(raw.trimEnd('\r', '\n'))) return false
        // The reading is parsed again here, independently of interpretar.
        val r = parseDni(raw) ?: return false
        if (r.formato == "tipeado") return false // Un número tipeado no trae datos que verificar.
        // Empty names fail, because the pattern requires at least one character.
        if (!r.apellido.matches(nombreSano) || !r.nombre.matches(nombreSano)) return false
        // En PDF417 el sexo tiene que ser M, F o X; si no, los campos no se alinearon.
        if (r.formato == "pdf417" && r.sexo?.matches(Regex("^[MFX]$", RegexOption.IGNORE_CASE)) != true) return false
        // The "qr" and "pdf417_viejo" formats skip the sex check.
        return true
    }

    /** La lectura en texto legible para soporte: escapa los caracteres raros y corta en [max]. */
    fun paraSoporte(texto: String, max: Int = 120): String {
        // Printable ASCII and codes 0xC0 to 0xFF are kept, so "ñ" stays; others are escaped, e.g.
        // a tab becomes "[U+0009]".
        val limpio = texto.map { c -> if (c.code in 0x20..0x7E || c.code in 0xC0..0xFF) c.toString() else "[U+%04X]".format(c.code) }.joinToString("")
        // The cut applies after escaping, so it can split an escape, and the ellipsis makes the
        // result max+1 characters long.
        return if (limpio.length > max) limpio.take(max) + "…" else limpio
    }
}
