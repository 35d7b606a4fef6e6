// Stand-in for the Google Maps SDK's LatLngBounds (play-services-maps); may cross the 180th meridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Any pair of corners is accepted here, while the SDK throws IllegalArgumentException when the
     * southwest latitude lies north of the northeast one.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean contains(LatLng p) {
        if (p.latitude < southwest.latitude || p.latitude > northeast.latitude) return false;
        double w = southwest.longitude, e = northeast.longitude, x = p.longitude;
        return w <= e ? (x >= w && x <= e) : (x >= w || x <= e);
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN, east = Double.NaN;

        public Builder include(LatLng p) {
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            double x = p.longitude;
            if (Double.isNaN(west)) {
                west = east = x;
            } else if (!(west <= east ? (x >= west && x <= east) : (x >= west || x <= east))) {
                // Grow whichever side needs the shorter eastward/westward extension.
                if (((west - x) % 360 + 360) % 360 < ((x - east) % 360 + 360) % 360) west = x; else east = x;
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
