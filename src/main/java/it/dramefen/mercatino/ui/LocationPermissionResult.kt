/*
 * Reacts to the location permission result for MapsActivity, and only a grant does anything. It
 * creates the location request, turns on the my-location layer and centers the camera on the last
 * known position.
 */
package it.dramefen.mercatino.ui

import android.location.Location

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener

import permission.auron.com.permissionhelper.PermissionResult

class LocationPermissionResult(private val activity: MapsActivity) : PermissionResult {
    override fun permissionGranted() {
        activity.createLocationRequest()

        // In caso di permesso accordato controlliamo la posizione
        activity.mMap.isMyLocationEnabled = true
        // lastLocation can deliver null, for example when no fix is cached, and then the camera
        // and the stored location stay as they are.
        activity.fusedLocationClient.lastLocation
            .addOnSuccessListener(object : OnSuccessListener<Location> {
                override fun onSuccess(location: Location?) {
                    if (location != null) {
                        activity.lastLocation = location

                        val latLng = LatLng(location.latitude, location.longitude)

                        activity.mMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                latLng,
                                12f
                            )
                        )
                    }
                }
            })
    }

    override fun permissionDenied() {

    }

    override fun permissionForeverDenied() {

    }
}
