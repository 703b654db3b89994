/*
 * Creates and connects a location client, stored in AppsBuilderApplication's static
 * mLocationClient, but only when the app reports GPS as enabled.
 */
package com.solrilix.adoffice;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * Starts the user's location client when the app has GPS enabled.
 */
public class AppsBuilderExtra {

    public void setUserLocationRetrieve(Context context) {

        // Replaces any client already held in the static field.
        AppsBuilderApplication.mLocationClient = new LocationClient(context);
        AppsBuilderApplication.mLocationClient.connect();
    }

    public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {

        if (app.getGpsEnabled()) setUserLocationRetrieve(activity);
    }
}
