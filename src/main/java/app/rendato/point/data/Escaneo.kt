package app.rendato.point.data

/** Resultado de un escaneo: código de una entrada, documento leído o texto ilegible. */
sealed interface Escaneo {
    /** Código de una entrada. */
    data class Entrada(val codigo: String) : Escaneo

    /** Datos leídos de un documento. */
    data class Documento(val dni: DniLeido) : Escaneo

    /** Texto leído que no se pudo interpretar. */
    data class Ilegible(val texto: String) : Escaneo
}
