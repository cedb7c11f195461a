// Stand-in for Google Play Services' ConnectionResult (push services, plain stand-in).
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
