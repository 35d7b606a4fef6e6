// Stand-in for the Places compat library (com.google.android.libraries.places.compat.ui): place search intent and result.
package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.Place;

public class PlaceAutocomplete {
    public static final int MODE_OVERLAY = 2;
    static final String LAT = "lat", LNG = "lng";

    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(LAT) || !intent.hasExtra(LNG)) return null;
        final LatLng latLng = new LatLng(intent.getDoubleExtra(LAT, 0), intent.getDoubleExtra(LNG, 0));
        return new Place() {
            public LatLng getLatLng() { return latLng; }
        };
    }

    public static class IntentBuilder {
        /**
         * The mode is ignored here, while the library uses it to choose between an overlay and a
         * fullscreen search screen.
         */
        public IntentBuilder(int mode) {}

        public Intent build(Activity activity) {
            return new Intent(activity, PlaceAutocompleteActivity.class);
        }
    }
}
