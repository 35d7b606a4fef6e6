// Stand-in for the Google Maps SDK's Projection (play-services-maps): Web Mercator, 256-dp tiles, no tilt or
// bearing. A snapshot of the camera and view size when GoogleMap.getProjection() was called.
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double world, cx, cy; // world width in px; camera target in world px
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        world = 256.0 * density * Math.pow(2, camera.zoom);
        cx = x(camera.target.longitude);
        cy = y(camera.target.latitude);
        this.width = width;
        this.height = height;
    }

    private double x(double lng) { return (lng + 180.0) / 360.0 * world; }

    private double y(double lat) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    /** The nearest copy of the point horizontally (the world repeats east and west). */
    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - cx;
        dx -= world * Math.rint(dx / world);
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + y(location.latitude) - cy));
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = cx + point.x - width / 2.0, wy = cy + point.y - height / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
        return new LatLng(lat, wx / world * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height)), farRight = fromScreenLocation(new Point(width, 0));
        boolean allLongitudes = width >= world;
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(nearLeft.latitude, allLongitudes ? -180.0 : nearLeft.longitude),
                new LatLng(farRight.latitude, allLongitudes ? Math.nextDown(180.0) : farRight.longitude));
        return new VisibleRegion(bounds);
    }
}
