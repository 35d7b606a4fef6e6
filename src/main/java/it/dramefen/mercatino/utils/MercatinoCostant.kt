/*
 * Gathers the app's constants as compile-time values: segnalazione types and states, request and
 * result codes, mercatino types, click action ids, preference and extra keys, specializzazione
 * labels, and HTTP header names and result codes.
 */
package it.dramefen.mercatino.utils

object MercatinoCostant {


    /**
     * The three TYPE_SEGNALAZIONE values and the three STATE values below are plain strings, so
     * they match by exact text.
     */
    const val TYPE_SEGNALAZIONE_NEW = "NEW"
    const val TYPE_SEGNALAZIONE_EDIT = "EDIT"
    const val TYPE_SEGNALAZIONE_DELETE = "DELETE"
    const val STATE_ACCEPTED = "ACCETTATO"
    const val STATE_WAITING = "IN ATTESA DI VALIDAZIONE"
    const val STATE_REJECTED = "RIFIUTATO"
    const val KEY_POSITION = 150

    /**
     * The integer request codes 150 and 196 to 202 are all different from each other, so a code
     * can be told apart from any other in this object.
     */
    const val LOCATION_PERMISSION_REQUEST_CODE = 197
    const val REQUEST_CHECK_SETTINGS = 196
    const val REQUEST_DETAILS = 202

    /**
     * The camera and gallery codes differ by one, 32165 and 32166.
     */
    const val CAMERA_PIC_REQUEST = 32165
    const val GALLERY_PIC_REQUEST = 32166

    const val MOTIVATION_NOT_EXIST = "MOTIVATION_NOT_EXIST"
    const val MOTIVATION_SPOSTAMENTO = "MOTIVATION_SPOSTAMENTO"
    const val MOTIVATION_CLOSE = "MOTIVATION_CLOSE"
    const val MOTIVATION_ALTRO = "MOTIVATION_ALTRO"
    /**
     * SUCCESS and FAIL_REQUEST hold 0 and 1, the same numbers as HTTP_RESULT_SUCCESS and
     * HTTP_RESULT_FAILED.
     */
    const val SUCCESS = 0
    const val FAIL_REQUEST = 1

    const val MERCATINO_API_KEY = "YOUR_MERCATINO_API_KEY"


    const val TYPE_MERCATOPOLI = "MERCATOPOLI"
    const val TYPE_MERCATINO = "MERCATINO"
    const val TYPE_ITALIA = "ITALIA"
    const val TYPE_NATALE = "NATALE"


    /**
     * The four action ids, 1000 to 1003, line up by name with the four methods of ClickAction.
     */
    const val ActionAddressClick = 1000
    const val ActiononMapClick = 1001
    const val ActiononWebSiteClick = 1002
    const val ActiononNameClick = 1003

    const val PREFERENCE_APP_NAME = "PREFERENCE_MERCATINO_USATO"
    const val PREFERENCE_SHOW_INTRO = "PREFERENCE_SHOW_INTRO"

    const val MERCATINO_ID = "MERCATINO_ID"
    /**
     * The product 2 * 1000 gives 2000, stored as a Long.
     */
    const val DOUBLE_PRESS_INTERVAL = (2 * 1000).toLong()

    const val AUTO_COMP_REQ_CODE = 198

    const val REQUEST_LOCATION = 199
    const val REQUEST_LIST = 200
    const val REQUEST_SEGNALAZIONE = 201

    const val ACTION_TYPE = "ACTION_TYPE"

    const val SPECIALIZZAZIONE_ABBIGLIAMENTO = "Abbigliamento"
    const val SPECIALIZZAZIONE_ALTRO = "Altro"
    const val SPECIALIZZAZIONE_MUSICA = "Articoli Musicali"
    const val SPECIALIZZAZIONE_NATALE = "Articoli di Natale"
    const val SPECIALIZZAZIONE_SPORT = "Articoli Sportivi"
    const val SPECIALIZZAZIONE_VINTAGE = "Articoli Vintage"
    const val SPECIALIZZAZIONE_ELETTRONICA = "Elettronica/Informatica"
    const val SPECIALIZZAZIONE_INFANZIA = "Infanzia"
    const val SPECIALIZZAZIONE_GENERALISTA = "Generale"


    /**
     * Both header constants hold the same string, "Authorization".
     */
    const val HEADER_LOCATION = "Authorization"
    const val HEADER_AUTHORIZATION = "Authorization"
    const val HTTP_RESULT_SUCCESS = 0

    const val HTTP_RESULT_FAILED = 1
    /**
     * Besides 0 and 1, the value 99 is a separate HTTP result for a wrong token.
     */
    const val HTTP_RESULT_WRONG_TOKEN = 99

}
