/*
 * A callback for a delete click on a segnalazione, which passes its id.
 */
package it.dramefen.mercatino.utils.callback

interface ClickActionSegnalazione {
     fun onDeleteClick(segnalazioneId :Long)
}
