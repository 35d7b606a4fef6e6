// Stand-in for the Google Maps SDK's GoogleMap (play-services-maps): camera, markers and listeners over a
// plain View (no tiles). A tap on the view hits the nearest visible marker within 24dp, else the map.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    final View view;
    private final float density;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private volatile CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private OnMapClickListener mapClick;
    private OnMarkerClickListener markerClick;
    private OnCameraIdleListener cameraIdle;
    private OnInfoWindowClickListener infoWindowClick;
    private InfoWindowAdapter infoWindowAdapter; // kept, never asked: no info window views are drawn
    private final Runnable reportIdle = () -> { if (cameraIdle != null) cameraIdle.onCameraIdle(); };

    GoogleMap(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        view = new MapView(context);
    }

    public CameraPosition getCameraPosition() { return camera; }
    public UiSettings getUiSettings() { return uiSettings; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void setMyLocationEnabled(boolean enabled) {
        Context c = view.getContext();
        if (enabled && c.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != 0
                && c.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != 0)
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        // Only stored: unlike the real map, no location dot or my-location button appears on this
        // view.
        myLocationEnabled = enabled;
    }
    public void setOnMapClickListener(OnMapClickListener l) { mapClick = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClick = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { cameraIdle = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClick = l; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    public void moveCamera(CameraUpdate update) { animateCamera(update, 0, null); }
    public void animateCamera(CameraUpdate update) { animateCamera(update, 0, null); }

    /** Applied at once; the callback's onFinish and then OnCameraIdleListener run later on the main looper. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition c = camera;
        // Zoom is clamped to a fixed 2 to 21 here; the real map's maximum varies with map type and
        // location.
        float zoom = Float.isNaN(update.zoom) ? c.zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        camera = new CameraPosition(update.target != null ? update.target : c.target, zoom, c.tilt, c.bearing);
        // onCancel is never called here; the real map calls it when a later camera move interrupts
        // the animation.
        if (callback != null) main.post(callback::onFinish);
        cameraMoved();
    }

    /** Reports the camera idle (once, however many moves are pending) on the main looper. */
    void cameraMoved() {
        view.postInvalidate();
        main.removeCallbacks(reportIdle);
        main.post(reportIdle);
    }

    public Marker addMarker(MarkerOptions options) { return new Marker(options, markers, view); }

    public Projection getProjection() {
        int w = view.getWidth(), h = view.getHeight();
        if (w <= 0 || h <= 0) { // not laid out yet: assume the screen size
            w = view.getResources().getDisplayMetrics().widthPixels;
            h = view.getResources().getDisplayMetrics().heightPixels;
        }
        return new Projection(camera, w, h, density);
    }

    /** The info window of a marker: 160 x 56 dp, centred above the marker's 24dp hit circle. */
    private boolean inInfoWindow(Point p, float x, float y) {
        return Math.abs(x - p.x) <= 80 * density && y <= p.y - 24 * density && y >= p.y - 80 * density;
    }

    void tap(float x, float y) {
        Projection pr = getProjection();
        List<Marker> all = new ArrayList<>(markers);
        Marker hit = null;
        double best = 24 * density;
        for (Marker m : all) {
            if (!m.isVisible()) continue;
            Point p = pr.toScreenLocation(m.getPosition());
            if (m.isInfoWindowShown() && inInfoWindow(p, x, y)) {
                if (infoWindowClick != null) infoWindowClick.onInfoWindowClick(m);
                return;
            }
            double d = Math.hypot(p.x - x, p.y - y);
            if (d <= best) { best = d; hit = m; }
        }
        if (hit != null) {
            // Unless the listener consumes the click: centre on the marker, open its info window if it has a title.
            if ((markerClick == null || !markerClick.onMarkerClick(hit)) && markers.contains(hit)) {
                animateCamera(new CameraUpdate(hit.getPosition(), Float.NaN));
                if (hit.getTitle() != null) hit.showInfoWindow();
            }
            return;
        }
        for (Marker m : all) if (m.isInfoWindowShown()) m.hideInfoWindow();
        if (mapClick != null) mapClick.onMapClick(pr.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
    }

    /** The map's view: a plain background with markers as dots. Touch or performClick() taps the map. */
    private final class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        { paint.setColor(0xFFD32F2F); }
        private final int slop;
        private float downX, downY, tapX = Float.NaN, tapY;

        MapView(Context context) {
            super(context);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
            setClickable(true);
            setBackgroundColor(0xFFE8E6E1);
        }

        /**
         * Only taps are recognised: a drag past the touch slop or a pinch leaves the camera where
         * it is, unlike the real map, which pans and zooms on gestures.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = e.getX();
                downY = e.getY();
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP && Math.hypot(e.getX() - downX, e.getY() - downY) <= slop) {
                tapX = e.getX();
                tapY = e.getY();
                performClick();
            }
            return true;
        }

        /** Taps where the last touch was released, or the view's centre when called directly. */
        @Override public boolean performClick() {
            super.performClick();
            float x = Float.isNaN(tapX) ? getWidth() / 2f : tapX, y = Float.isNaN(tapX) ? getHeight() / 2f : tapY;
            tapX = Float.NaN;
            tap(x, y);
            return true;
        }

        @Override protected void onDraw(Canvas canvas) {
            Projection pr = getProjection();
            for (Marker m : markers) {
                Point p = pr.toScreenLocation(m.getPosition());
                if (m.isVisible()) canvas.drawCircle(p.x, p.y, 8 * density, paint);
            }
        }
    }
}
