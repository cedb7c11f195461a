// Stand-in for Google Play Services' GoogleApiAvailability (push services, plain stand-in): the stand-in push services are always there.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here; Play Services checks the device.
        return ConnectionResult.SUCCESS;
    }
}
