/*
 * Returns a latitude and longitude pair from the network provider's last known location, or a
 * fixed fallback pair when the context, a permission or a location is missing. Both get methods
 * build a new two-element array with latitude at index 0 and longitude at index 1. The context
 * sits in a static field that each construction overwrites, and getInstance constructs only once.
 */
package com.selranex.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

public class FastLocation {

    private static FastLocation mInstance;
    private static Context mCtx;

    /**
     * Being public, any direct construction replaces the static context that the singleton also
     * reads.
     */
    public FastLocation(Context context) {
        mCtx = context;
    }

    /**
     * Synchronized so concurrent first calls create one instance; contexts passed on later calls
     * are ignored.
     */
    public static synchronized FastLocation getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FastLocation(context);
        }

        return mInstance;
    }

    public double[] get() {

        // Return position
        double[] position = new double[2];

        // Fallback position when no location is available
        double lat = -24.7833;
        double lng = -65.4167;

        if (mCtx != null) {
            LocationManager locationManager = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);

            // Both fine and coarse permission must be granted; if either is denied, the fallback
            // is returned without querying.
            if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                Location position_not_gps;
                if (locationManager != null) {
                    // Returns the provider's cached fix without requesting a new one, and null if
                    // it has none.
                    position_not_gps = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } else {
                    position_not_gps = null;
                }

                if (position_not_gps != null) {
                    lat = position_not_gps.getLatitude();
                    lng = position_not_gps.getLongitude();
                }
            }
        }

        position[0] = lat;
        position[1] = lng;

        return position;
    }

    /**
     * Takes the location service from the activity but checks permissions against the stored
     * context; a null activity or context yields the fallback.
     */
    public double[] get(FragmentActivity activity) {

        // Return position
        double[] position = new double[2];

        // Fallback position when no location is available
        double lat = -24.7833;
        double lng = -65.4167;

        if (activity != null && mCtx != null) {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

            if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                Location position_not_gps;
                if (locationManager != null) {
                    position_not_gps = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } else {
                    position_not_gps = null;
                }

                if (position_not_gps != null) {
                    lat = position_not_gps.getLatitude();
                    lng = position_not_gps.getLongitude();
                }
            }
        }

        position[0] = lat;
        position[1] = lng;

        return position;
    }
}
