// Stand-in for the Google Maps SDK's MapsInitializer (play-services-maps): nothing to load here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {}

    /** Returns ConnectionResult.SUCCESS (0), as the real one does when Play services is available. */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
