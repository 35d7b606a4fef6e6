/*
 * Reply to a report submission or deletion; Gson leaves any field missing from the JSON as null.
 */
package it.dramefen.mercatino.http.dto

class SegnalazioneResponse {
    var errorCode: Int ? = null
    var message: String ? = null
    var segnalazioneId: Long ? = null
}
