// Stand-in for Google Play Services' InstanceID (push services, plain stand-in): issues this app's push tokens and keeps them.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences mTokens;

    private InstanceID(Context context) {
        mTokens = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /** The same sender and scope get the same token until the app's data is cleared. */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = authorizedEntity + "|" + scope;
        String token = mTokens.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mTokens.edit().putString(key, token).apply();
        }
        return token;
    }
}
