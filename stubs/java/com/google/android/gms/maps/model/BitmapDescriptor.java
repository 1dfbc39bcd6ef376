/* Stand-in for the Google Maps SDK (a renderer that needs Google Play services): only what the app calls. */
package com.google.android.gms.maps.model;

/** A marker's image; nothing draws it here. */
public final class BitmapDescriptor {

    BitmapDescriptor() {}
}
