/*
 * Stand-in for Google Play services' LocationClient, a device service that isn't served here:
 * it hands on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient {

    private final Context context;
    private boolean connected;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void connect() {
        connected = true;
    }

    /**
     * The last known location of the GPS provider; null before connect() or without one.
     */
    public Location getLastLocation() {

        if (!connected) return null;

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        try {
            return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
