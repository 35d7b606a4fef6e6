/*
 * Handles taps on map cluster items for a MapsActivity, reading and changing its shared state.
 * While the activity is in marking mode and the tapped item has id -300, it reverse-geocodes the
 * item's position and asks the user to confirm it. Yes opens SegnalazioneMercatinoActivity with
 * the coordinates, and no removes the pending marker and restores the choose-point prompt. Any
 * other tap looks the id up in Realm and opens the bottom sheet for a match.
 */
package it.dramefen.mercatino.ui

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager

import it.dramefen.mercatino.R
import it.dramefen.mercatino.model.MercatinoItem
import it.dramefen.mercatino.ui.map.ClusterMarkerLocation

import java.io.IOException
import java.util.Locale

import org.jetbrains.anko.alert

class ClusterItemClickListener<T: ClusterItem>(private val activity: MapsActivity) : ClusterManager.OnClusterItemClickListener<ClusterMarkerLocation> {
    override fun onClusterItemClick(location: ClusterMarkerLocation): Boolean {
        // Controllo se è stata scelta la posizione per segnare il mercatino
        if (activity.activeSegnazione && location.id == -300L) {
            val geocoder = Geocoder(activity, Locale.getDefault())
            // Throws if the item's position is null. Offline, or without a geocoder service, the
            // address stays empty.
            val addresses: List<Address>? = try {
                geocoder.getFromLocation(
                    location.position?.latitude!!,
                    location.position?.longitude!!,
                    1
                )
            } catch (e: IOException) {
                null
            }
            // Only the first line of the first result is used; with no result the message is
            // formatted with an empty address.
            var address: String = if (!addresses.isNullOrEmpty()) {
                addresses[0].getAddressLine(0)
            } else ""

            activity.alert(
                activity.getString(R.string.verifica_posizione_mes, address),
                activity.getString(R.string.verifica_posizione)
            ) {
                // Captured here so the no button can move the camera back to this point.
                val nuovoMercatinoLatLng = location.position
                positiveButton(R.string.si) {
                    val segnazioneIntent = Intent(activity, SegnalazioneMercatinoActivity::class.java)
                    // Both coordinates go as doubles under the keys lat and lng; a null position
                    // throws here.
                    segnazioneIntent.putExtra("lat", location.position?.latitude!!)
                    segnazioneIntent.putExtra("lng", location.position?.longitude!!)
                    activity.offSegnalazione()
                    it.dismiss()
                    activity.startActivity(segnazioneIntent)
                }
                negativeButton(R.string.no) { dialog ->

                    if (activity.clusterItemNewMarket != null) {
                        activity.clusterManager.removeItem(activity.clusterItemNewMarket)
                    }

                    // Zooms out by one level around the point, for example from 15 to 14.
                    activity.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(nuovoMercatinoLatLng, activity.mMap.cameraPosition.zoom-1))
                    activity.clusterItemNewMarket = null
                    activity.markerSegnazioneAdded = false

                    val textView = activity.findViewById<TextView>(R.id.choosePointTextView)
                    textView.text = activity.getString(R.string.choose_point_message)
                    activity.findViewById<TextView>(R.id.choosePointTextView).startAnimation(activity.animIn)
                    dialog.dismiss()
                }
            }.show()
        } else {

            // findFirst yields null when no item has this id, and that null is still stored,
            // replacing any earlier selection.
            activity.mercatinoItem = activity.realm.where(MercatinoItem::class.java).equalTo("id", location.id).findFirst()

            if (activity.mercatinoItem != null) {
                activity.showBottomSheet(activity.mercatinoItem)
            }
        }

        // Returning false leaves the event unconsumed, so the map's default marker click handling
        // also runs.
        return false
    }
}
