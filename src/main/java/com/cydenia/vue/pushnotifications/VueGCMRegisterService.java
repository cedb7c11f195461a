/*
 * IntentService that, on its worker thread, asks InstanceID for a push token for the app's GCM
 * sender id and stores it in SettingsUtil.
 */
package com.cydenia.vue.pushnotifications;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.cydenia.vue.R;
import com.cydenia.vue.util.SettingsUtil;

import java.io.IOException;

public class VueGCMRegisterService extends IntentService {

    private static final String TAG = "VueGCMRegisterService";

    public VueGCMRegisterService() {
        // The tag also names the service's worker thread.
        super(TAG);
    }

    /**
     * Fetches this install's push token; the camera list sends it to the server when it changed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            SettingsUtil.sharedInstance().setPushToken(token);
        } catch (IOException e) {
            // On an I/O failure nothing is stored, so the token saved before stays in place.
            Log.e(TAG, "Failed to get the push token", e);
        }
    }
}
