/*
 * Listener for a data load that reports a countdown, an error or completion.
 */
package it.dramefen.mercatino.http.callback

interface RetriveDataCallback {
    fun onUpdate(countDown: Int)
    fun onError()
    fun onFinish()
}
