/*
 * A callback with four click events for a mercatino, and each one passes the mercatino id.
 */
package it.dramefen.mercatino.utils.callback

interface ClickAction {
     fun onAddressClick(mercatinoId :Long)
     fun onMapClick(mercatinoId :Long)
     fun onWebSiteClick(mercatinoId :Long)
     fun onNameClick(mercatinoId :Long)
}
