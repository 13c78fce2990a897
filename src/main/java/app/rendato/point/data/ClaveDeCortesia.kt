/*
 * A 403 API error that also carries a server-reported estado.
 */
package app.rendato.point.data

class ClaveDeCortesia(message: String, val estado: String) : ApiError(message, 403)
