/*
 * A mutable holder of five nullable properties: two Long ids, three strings.
 */
package it.dramefen.mercatino.http.dto

class SegnalazioniDTO {
    var segnalazioneId: Long? = null
    var statoSegnalazione: String? = null
    var description: String? = null
    var segnalazioneType: String? = null
    var mercatinoToUpdateId: Long? = null
}
