// Stand-in for the Places compat library (com.google.android.libraries.places.compat): a chosen place.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();
}
