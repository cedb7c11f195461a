// Stand-in for Google Play Services' GoogleCloudMessaging (push services, plain stand-in): the scope of a push token.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
