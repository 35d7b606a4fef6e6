/*
 * A cluster renderer that sets up each single item's marker before it is drawn. The marker is
 * upright, unrotated, visible and not draggable, and it shows the item's own BitmapDescriptor icon
 * and title.
 */
package it.dramefen.mercatino.ui.map

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

class MapRender(context: Context, map: GoogleMap, clusterManager: ClusterManager<ClusterMarkerLocation>) : DefaultClusterRenderer<ClusterMarkerLocation>(context, map, clusterManager) {


    /**
     * Both arguments are dereferenced with !!, so a null markerOptions or item throws
     * NullPointerException. All options are set before the base renderer's hook runs.
     */
    override fun onBeforeClusterItemRendered(item: ClusterMarkerLocation?, markerOptions: MarkerOptions?) {
        markerOptions!!.flat(false)
        markerOptions.rotation(0f);
        markerOptions.icon(item?.bitmapDescriptor)
        markerOptions.visible(true);
        markerOptions.draggable(false)
        markerOptions.title(item!!.title);

        super.onBeforeClusterItemRendered(item, markerOptions)

    }

}
