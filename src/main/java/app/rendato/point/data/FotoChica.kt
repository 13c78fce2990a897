/*
 * Rewrites HTTPS photo URLs on S3 hosts to the frontend's image endpoint at width ancho and
 * quality 75; any other URL is returned unchanged.
 */
package app.rendato.point.data

import android.net.Uri
import app.rendato.point.BuildConfig
import java.net.URLEncoder

// Fotos de productos: si vienen de S3, se piden al frontend por /_next/image con un ancho menor.
// Las demás URL (relativas o de otro host) se usan tal cual.
private val S3 = Regex("""\.s3[.-][^/]*amazonaws\.com$""", RegexOption.IGNORE_CASE)

fun fotoChica(url: String, ancho: Int = 384): String {
    val origen = BuildConfig.WEB_BASE_URL.trimEnd('/')
    // A URL with no parsable host is returned as is.
    val host = runCatching { Uri.parse(url).host }.getOrNull() ?: return url
    return if (origen.isNotBlank() && url.startsWith("https://") && S3.containsMatchIn(host)) {
        "$origen/_next/image?url=${URLEncoder.encode(url, "UTF-8")}&w=$ancho&q=75"
    } else url
}
