/*
 * Response body holding an error code and a message, both null unless filled.
 */
package it.dramefen.mercatino.http.dto

class GenericResponse {
    var errorCode: Int ? = null
    var message: String ? = null
}
