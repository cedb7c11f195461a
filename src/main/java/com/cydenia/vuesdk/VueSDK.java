/*
 * Sets up the SDK from one Application: the P2P library first, then the shared client.
 */
package com.cydenia.vuesdk;

import android.app.Application;

import com.cydenia.vuesdk.internal.P2PLib;

public class VueSDK {

    public static void initialize(Application application) {
        P2PLib.initialize(application);
        VueClient.initializeShared(application);
    }
}
