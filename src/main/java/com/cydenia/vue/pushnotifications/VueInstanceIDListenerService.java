package com.cydenia.vue.pushnotifications;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class VueInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "VueInstanceIDListenerService";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Start the registration service to fetch the updated Instance ID token.
        Intent intent = new Intent(this, VueGCMRegisterService.class);
        // Token fetching is handed to VueGCMRegisterService rather than done in this callback; the
        // same path serves the first token and any later refresh.
        startService(intent);
    }

}
