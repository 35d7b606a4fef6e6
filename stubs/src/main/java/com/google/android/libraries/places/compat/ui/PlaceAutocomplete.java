// Stand-in for the Places compat library (com.google.android.libraries.places.compat.ui): place search intent and result.
package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.Place;

public class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_OVERLAY = 2;
    static final String NAME = "name", ADDRESS = "address", LAT = "lat", LNG = "lng", MODE = "mode";

    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(LAT) || !intent.hasExtra(LNG)) return null;
        final String name = intent.getStringExtra(NAME), address = intent.getStringExtra(ADDRESS);
        final LatLng latLng = new LatLng(intent.getDoubleExtra(LAT, 0), intent.getDoubleExtra(LNG, 0));
        return new Place() {
            public CharSequence getName() { return name; }
            public CharSequence getAddress() { return address; }
            public LatLng getLatLng() { return latLng; }
        };
    }

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) { this.mode = mode; }

        public Intent build(Activity activity) {
            return new Intent(activity, PlaceAutocompleteActivity.class).putExtra(MODE, mode);
        }
    }
}
