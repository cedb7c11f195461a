/*
 * Instances are passed to native p2pTunnelInit; each callback logs, then forwards to the Listener
 * if one was given.
 */
package com.cydenia.vuesdk.internal;

import android.util.Log;

public class TunnelCallbackClass {

    public static final String TAG = TunnelCallbackClass.class.getSimpleName();
    public interface Listener {
        void onTunnelError(Object extra);
        void onTunnelAux(int channelId, String data);
    }

    Listener mListener;

    public TunnelCallbackClass(Listener listener) {
        mListener = listener;
    }

    // error callback
    public void onTunnelError(String extra) {
        Log.e(TAG, "onMessageSendFailed: " +extra);
        if(mListener != null) {
            // The String extra is passed to a Listener method typed Object.
            mListener.onTunnelError(extra);
        }
    }

    public void onTunnelAux(int channel_id, String data) {
        Log.i(TAG, "onTunnelAux");
        if(mListener != null) {
            mListener.onTunnelAux(channel_id, data);
        }
    }
}
