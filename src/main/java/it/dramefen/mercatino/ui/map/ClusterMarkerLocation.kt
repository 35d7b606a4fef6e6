/*
 * Wraps a nullable LatLng, an id, a title and a BitmapDescriptor as a ClusterItem, so a
 * ClusterManager can group it and MapRender can draw its icon; getSnippet always returns null.
 */
package it.dramefen.mercatino.ui.map

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class ClusterMarkerLocation(
        private var position: LatLng?,
        var id: Long,
        private val title: String,
        var bitmapDescriptor: BitmapDescriptor) : ClusterItem {
    override fun getPosition(): LatLng? {
        return position
    }
    fun setPosition(position: LatLng) {
        this.position = position
    }

    override fun getTitle(): String {
        return title
    }

    override fun getSnippet(): String? {
        return null
    }

}
