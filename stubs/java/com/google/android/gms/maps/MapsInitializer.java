/* Stand-in for the Google Maps SDK (a renderer that needs Google Play services): only what the app calls. */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {}

    /** Nothing to load here; 0 is the SDK's "success". */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
