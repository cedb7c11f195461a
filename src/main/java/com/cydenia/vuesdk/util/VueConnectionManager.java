package com.cydenia.vuesdk.util;

import android.util.Log;

import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.VueSDKConstants;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.internal.P2PClient;
import com.cydenia.vuesdk.internal.callbacks.P2PResponseCallback;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;

/**
 * Tracks one connection's state. The DISCONNECTED to CONNECTING, CONNECTED and DISCONNECTING
 * values are used here; the AUTHENTICATING and AUTHENTICATED values are never set.
 */
public class VueConnectionManager {
    private static final String TAG = VueConnectionManager.class.getSimpleName();

    public static final int VUE_CONNECTION_STATE_DISCONNECTED = 0;
    public static final int VUE_CONNECTION_STATE_CONNECTING = 1;
    public static final int VUE_CONNECTION_STATE_CONNECTED = 2;
    public static final int VUE_CONNECTION_STATE_AUTHENTICATING = 3;
    public static final int VUE_CONNECTION_STATE_AUTHENTICATED = 4;
    public static final int VUE_CONNECTION_STATE_DISCONNECTING = 5;

    private static boolean DEBUG = true;

    private int mState = VUE_CONNECTION_STATE_DISCONNECTED;
    /**
     * Set by doDisconnect while connecting; the connect success and failure paths check it and disconnect.
     */
    private boolean mDoDisconnect = false;

    public int getState() {
        return mState;
    }

    public boolean isBusy() {
        // Only CONNECTING and DISCONNECTING count as busy. A call while CONNECTED is not busy and
        // starts a new connect.
        return (mState == VUE_CONNECTION_STATE_CONNECTING) || (mState == VUE_CONNECTION_STATE_DISCONNECTING);
    }

    public boolean isConnected() {
        return (mState == VUE_CONNECTION_STATE_CONNECTED) || (mState == VUE_CONNECTION_STATE_AUTHENTICATED);
    }

    private boolean shouldDisconnect() {
        return mDoDisconnect;
    }

    private VueCallback<VueResponse> mDoDisconnectCallback;

    public void connectToServer(final String host, final VueCallback<VueResponse> callback) {
        // Are we busy?
        if (isBusy()) {
            if (DEBUG) {
                Log.i(TAG, "connectToServer called, ConnectionManager isBusy, returning");
            }
            // If we're busy, return immediately
            if (callback != null) {
                callback.onFailure(new VueErrorResponse(VueSDKConstants.VueErrorType.Other, "connectToServer failed, busy"));
            }
        } else {
            VueClient vueClient = VueClient.sharedInstance();
            // Is the client configured?
            if (host == null || vueClient.getAccessToken() == null) {
                // If the client is not configured, return immediately
                if (DEBUG) {
                    Log.i(TAG, "connectToServer failed, VueClient not initialized");
                }
                if (callback != null) {
                    callback.onFailure(new VueErrorResponse(VueSDKConstants.VueErrorType.Other, "connectToServer failed, VueClient not initialized"));
                }
                return;
            }

            // One flag per connect attempt, shared by connect, drop and timeout so that only the
            // first of them reports to the callback.
            final class IsCallbackCalled {
                public boolean mCalled = false;
            }
            final IsCallbackCalled isCallbackCalled = new IsCallbackCalled();

            // Connection Callback
            // This will be called each time we attempt to connect to the server in this connect attempt
            P2PResponseCallback connectionCallback = new P2PResponseCallback() {
                @Override
                public void onSuccess(Object dataObject) {
                    // Only process the first time we are called in this connection attempt
                    if (!isCallbackCalled.mCalled) {
                        // Set Called
                        isCallbackCalled.mCalled = true;

                        if (DEBUG) {
                            Log.i(TAG, "connectToServer, connect onSuccess");
                        }
                        // CONNECTED must be set before doDisconnect, which only sends a disconnect
                        // from a non-busy, connected state.
                        mState = VUE_CONNECTION_STATE_CONNECTED;
                        // Check if we should attempt to disconnect
                        if (shouldDisconnect()) {
                            // doDisconnect will take care of setting the state
                            doDisconnect(mDoDisconnectCallback);
                            if (callback != null) {
                                // The connection is torn down at once, so the connect failed
                                callback.onFailure(new VueErrorResponse(VueSDKConstants.VueErrorType.Other, "connectToServer failed, disconnected"));
                            }
                        } else {
                            if (callback != null) {
                                // No disconnect, call callback
                                callback.onSuccess(null);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(VueErrorResponse errorResponse) {
                    // Only process the first time we are called in this connection attempt
                    if (!isCallbackCalled.mCalled) {
                        // Set Called
                        isCallbackCalled.mCalled = true;

                        if (DEBUG) {
                            Log.i(TAG, "connectToServer, connect onFailure");
                        }
                        mState = VUE_CONNECTION_STATE_DISCONNECTED;
                        if (shouldDisconnect()) {
                            doDisconnect(mDoDisconnectCallback);
                        }
                        if (callback != null) {
                            callback.onFailure(errorResponse);
                        }
                    }
                }
            };

            // Disconnect Callback
            // This will be called each time the server connection drops
            P2PResponseCallback disconnectCallback = new P2PResponseCallback() {
                @Override
                public void onSuccess(Object dataObject) {
                    // Set Called
                    isCallbackCalled.mCalled = true;

                    if (DEBUG) {
                        Log.i(TAG, "disconnect Callback onSuccess called (Connection Dropped)");
                    }
                    mState = VUE_CONNECTION_STATE_DISCONNECTED;
                }

                @Override
                public void onFailure(VueErrorResponse errorResponse) {
                    // Set Called
                    isCallbackCalled.mCalled = true;

                    if (DEBUG) {
                        Log.i(TAG, "disconnect Callback onFailure called (Connection Dropped)");
                    }
                    mState = VUE_CONNECTION_STATE_DISCONNECTED;
                }
            };

            // Fail the connection attempt if no callback has arrived after 10 seconds
            VueThreadUtil.executeOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only process the first time we are called in this connection attempt
                    if (!isCallbackCalled.mCalled) {
                        isCallbackCalled.mCalled = true;

                        if (DEBUG) {
                            Log.i(TAG, "connectToServer,  connect onFailure: Timed Out");
                        }
                        mState = VUE_CONNECTION_STATE_DISCONNECTED;
                        if (shouldDisconnect()) {
                            doDisconnect(mDoDisconnectCallback);
                        }
                        if (callback != null) {
                            callback.onFailure(new VueErrorResponse(VueSDKConstants.VueErrorType.TimedOut, "Connecting to P2P Timed out."));
                        }
                    }
                }
            }, 10000L);

            // We're not busy, attempt to connect to the server
            P2PClient client = P2PClient.sharedInstance();
            if (DEBUG) {
                Log.i(TAG, "connectToServer, ConnectionManager is not busy, will attempt to connect");
            }
            // Set before connect so re-entrant calls see isBusy.
            mState = VUE_CONNECTION_STATE_CONNECTING;
            client.initWithHostWebsocket(host, vueClient.getPort(), vueClient.getOrigin(), vueClient.getAccessToken());
            Log.i(TAG,"connectToServer, calling connect");
            // The connect callback may fire more than once; after the first, the flag turns the
            // rest into no-ops.
            client.connect(connectionCallback, disconnectCallback);
        }
    }

    /**
     * Performs a disconnect or sets doDisconnect if busy
     *
     * @param callback Callback to call upon successful disconnect, or immediately if already disconnected
     */
    public void doDisconnect(final VueCallback<VueResponse> callback) {
        // Set our DoDisconnectCallback, regardless of the current state
        // This is used when we finish a connection while trying to disconnect
        mDoDisconnectCallback = callback;
        // Disconnect if we're not already disconnecting
        if (mState == VUE_CONNECTION_STATE_DISCONNECTING) {
            if (DEBUG) {
                Log.i(TAG, "doDisconnect called, already disconnecting");
            }
        } else if (mState == VUE_CONNECTION_STATE_DISCONNECTED) {
            if (DEBUG) {
                Log.i(TAG, "doDisconnect called, already disconnected");
            }
            mDoDisconnect = false;
            if (callback != null) {
                // We're already disconnected, call the callback and return
                callback.onSuccess(null);
            }
        } else if (isBusy()) {
            // If we're connecting, set a flag so we know to disconnect when we finish connecting
            mDoDisconnect = true;
        } else {
            // Set State
            mState = VUE_CONNECTION_STATE_DISCONNECTING;
            // Reset our DoDisconnect flag
            mDoDisconnect = false;
            if (DEBUG) {
                Log.i(TAG, "doDisconnect, performing disconnect");
            }
            P2PClient.sharedInstance().disconnect(new P2PResponseCallback() {
                @Override
                public void onSuccess(Object dataObject) {
                    if (DEBUG) {
                        Log.i(TAG, "disconnectFromServer, disconnection successful");
                    }
                    mState = VUE_CONNECTION_STATE_DISCONNECTED;
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onFailure(VueErrorResponse errorResponse) {
                    if (DEBUG) {
                        Log.e(TAG, "disconnectFromServer, disconnection failed: " + errorResponse.errorMessage);
                    }
                    // Failure still counts as disconnected; the caller gets onFailure with a null
                    // response.
                    mState = VUE_CONNECTION_STATE_DISCONNECTED;
                    if (callback != null) {
                        callback.onFailure(null);
                    }
                }
            });
        }
    }
}
