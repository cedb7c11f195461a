/*
 * Logs each connection error message at error level and passes it on to the listener given at
 * construction. When that listener is null, the error is only logged.
 */
package com.cydenia.vuesdk.internal;

import android.util.Log;

public class ConnCallbackClass {
    public static final String TAG = ConnCallbackClass.class.getSimpleName();

    public interface Listener {
        void onConnError( Object o );
    }
    Listener mListener;

    public ConnCallbackClass(Listener listener) {
        mListener = listener;
    }

    public void onConnError( String inMessage ) {
        Log.e(TAG, "onConnError: " + inMessage);
        if( mListener != null) {
            mListener.onConnError( inMessage );
        }
    }
}
