// Stand-in for the Google Maps SDK's Marker (play-services-maps): lives in its GoogleMap's marker list.
package com.google.android.gms.maps.model;

import android.view.View;
import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final View mapView;
    private final String title, snippet;
    private LatLng position;
    private boolean visible, infoWindowShown;

    /** Called by GoogleMap.addMarker, which passes its marker list and map view. */
    public Marker(MarkerOptions options, List<Marker> owner, View mapView) {
        this.owner = owner;
        this.mapView = mapView;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        visible = options.isVisible();
        owner.add(this);
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public boolean isVisible() { return visible; }
    public boolean isInfoWindowShown() { return infoWindowShown; }

    public void setPosition(LatLng latLng) {
        position = latLng;
        mapView.postInvalidate();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) infoWindowShown = false;
        mapView.postInvalidate();
    }

    /** Only one info window is open at a time, as on the real map. */
    public void showInfoWindow() {
        if (!owner.contains(this)) return;
        for (Marker m : owner) m.infoWindowShown = false;
        infoWindowShown = visible;
        mapView.postInvalidate();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        mapView.postInvalidate();
    }

    public void remove() {
        owner.remove(this);
        infoWindowShown = false;
        mapView.postInvalidate();
    }
}
