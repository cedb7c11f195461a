package com.cydenia.vuesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.cydenia.vuesdk.callbacks.CameraConnectionStateListener;
import com.cydenia.vuesdk.callbacks.CameraConnectionStateListenerHolder;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.internal.P2PCamera;
import com.cydenia.vuesdk.internal.P2PCameraHelper;
import com.cydenia.vuesdk.internal.P2PClient;
import com.cydenia.vuesdk.internal.RestClient;
import com.cydenia.vuesdk.model.VueCamera;
import com.cydenia.vuesdk.model.VueMediaVideoAvailItem;
import com.cydenia.vuesdk.model.VueRunningCount;
import com.cydenia.vuesdk.model.response.AuthenticationResponse;
import com.cydenia.vuesdk.model.response.GetCameraSettingsResponse;
import com.cydenia.vuesdk.model.response.GetCamerasResponse;
import com.cydenia.vuesdk.model.response.GetEventsResponse;
import com.cydenia.vuesdk.model.response.GetMediaResponse;
import com.cydenia.vuesdk.model.response.GetSettingsResponse;
import com.cydenia.vuesdk.model.response.GetSleepingStatusResponse;
import com.cydenia.vuesdk.model.response.GetUserSettingsResponse;
import com.cydenia.vuesdk.model.response.GetVideoSegmentsResponse;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;
import com.cydenia.vuesdk.model.setting.BaseSetting;
import com.cydenia.vuesdk.model.setting.VueSetting;
import com.cydenia.vuesdk.util.VueConnectionManager;
import com.cydenia.vuesdk.util.VueThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VueClient implements P2PCameraHelper.CameraHelperListener {

    private static final String TAG = VueClient.class.getSimpleName();

    private static VueClient shared;

    private String host;
    private int port;
    private String origin;

    private String refreshToken;
    private String accessToken;

    private static final String PREFERENCES_TOKENS = "tokens";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";

    private boolean uninitializing;

    private RestClient restClient;

    private final Object cameraConnectionsLock = new Object();
    private HashMap<String, CameraConnectionStateListenerHolder> cameraConnectionListenerHolders;

    private final Context context;

    private long initializedTimeMillis;
    private static final long GET_THUMBNAIL_TIMEOUT_MILLIS = 30 * 1000;

    private VueConnectionManager connectionManager;

    private Gson gson;
    private String vHost;

    private static final long DEFAULT_VIDEO_AVAIL_EXTRA_ALLOWANCE_SECONDS = 30;

    /**
     * Prevent external instantiation of VueClient
     * @param context The application context
     */
    private VueClient(Context context) {
        this.context = context;
        cameraConnectionListenerHolders = new HashMap<>();
        connectionManager = new VueConnectionManager();
        gson = new Gson();
    }

    /**
     * Must be called by Application class onCreate() method
     * @param context The application context
     */
    public static void initializeShared(Context context) {
        VueClient.shared = new VueClient(context);
    }

    /**
     * Singleton class access
     *
     * @return The shared VueClient object
     */
    public static VueClient sharedInstance() {
        // Access before initializeShared fails fast instead of returning null.
        if (shared == null) {
            throw new RuntimeException("VueSDK.initialize(Application) must be called " +
                    "in the Application class's onCreate method before VueClient can be accessed");
        }
        return shared;
    }

    //region --Public Getters--

    /**
     * Get the current host
     *
     * @return The current host
     */
    public String getHost() { return host; }

    /**
     * Get the current port
     *
     * @return The current port
     */
    public int getPort() {
        return port;
    }

    /**
     * Gets the current origin
     *
     * @return The current origin
     */
    public String getOrigin() {
        return origin;
    }

    /**
     * Gets the current vHost
     *
     * @return The current vHost
     */
    public String getVHost() {
        return vHost;
    }

    /**
     * Gets the refresh token
     *
     * @return The current refresh token
     */
    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Gets the current access token
     *
     * @return The current access token
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Get's the current application context
     *
     * @return The current application context
     */
    public Context getContext() {
        return this.context;
    }

    //endregion

    //region --Public Status Checks--

    /**
     * Returns if the application has a refresh token or not
     *
     * @return True if the application has a refresh token
     */
    public boolean hasRefreshToken() {
        return !TextUtils.isEmpty(refreshToken);
    }

    /**
     * Returns if the application has an access token or not
     *
     * @return True if the application has authenticated (has access token), else false
     */
    public boolean hasAuthenticated() {
        return !TextUtils.isEmpty(accessToken);
    }

    /**
     * Returns if the application is initialized or not
     *
     * @return True if the application is initialized
     */
    public boolean isInitialized() {
        // Initialization is tracked through host alone, so an empty host counts as not
        // initialized.
        return !TextUtils.isEmpty(host);
    }

    //endregion

    //region --Local Storage--

    /**
     * Save the access token and refresh token to local storage
     */
    private void saveTokens() {
        SharedPreferences tokensPreferences =
                context.getSharedPreferences(PREFERENCES_TOKENS, Context.MODE_PRIVATE);
        SharedPreferences.Editor tokensEditor = tokensPreferences.edit();
        // Null tokens are stored as null, which loadStoredTokens reads back as null.
        tokensEditor.putString(KEY_ACCESS_TOKEN, accessToken);
        tokensEditor.putString(KEY_REFRESH_TOKEN, refreshToken);
        // apply writes asynchronously, so the tokens reach disk after this returns while memory
        // already holds them.
        tokensEditor.apply();
    }

    /**
     * Load the access token and refresh token from local storage
     */
    private void loadStoredTokens() {
        SharedPreferences tokensPreferences =
                context.getSharedPreferences(PREFERENCES_TOKENS, Context.MODE_PRIVATE);
        // Missing keys yield null, so a fresh install starts unauthenticated.
        accessToken = tokensPreferences.getString(KEY_ACCESS_TOKEN, null);
        refreshToken = tokensPreferences.getString(KEY_REFRESH_TOKEN, null);
    }

    //endregion

    //region --Local Helpers--

    /**
     * Sorts list of VueCameras into online, sleeping, then offline and alphabetical order within
     *
     * @param cameraList The list of VueCameras to be sorted
     */
    private void sortCameras(ArrayList<VueCamera> cameraList) {
        Collections.sort(cameraList, new Comparator<VueCamera>() {
            @Override
            public int compare(VueCamera c1, VueCamera c2) {
                String c1Compare;
                // Prefixing "a", "b" or "c" ranks online before sleeping before everything else,
                // then orders by name within each group; e.g. "aZed" sorts before "bAnn".
                if (c1.status.equals("online")) {
                    c1Compare = "a" + c1.name;
                } else if (c1.status.equals("sleeping")) {
                    c1Compare = "b" + c1.name;
                } else {
                    c1Compare = "c" + c1.name;
                }
                String c2Compare;
                if (c2.status.equals("online")) {
                    c2Compare = "a" + c2.name;
                } else if (c2.status.equals("sleeping")) {
                    c2Compare = "b" + c2.name;
                } else {
                    c2Compare = "c" + c2.name;
                }
                return c1Compare.compareTo(c2Compare);
            }
        });
    }

    /**
     * Get a subset of VueCamera objects from list based on the status passed in
     *
     * @param cameraList The list of VueCameras to get the subset from
     * @param status The camera status string to return in the subset
     * @return The subset of VueCameras with the targeted status
     */
    private ArrayList<VueCamera> getCameraListByStatus(ArrayList<VueCamera> cameraList, String status) {
        ArrayList<VueCamera> resultList = new ArrayList<>();
        for (final VueCamera eachCamera : cameraList) {
            if (eachCamera.status.equals(status)) {
                resultList.add(eachCamera);
            }
        }
        return resultList;
    }

    //endregion

    //region --CameraHelperListener Implementation--

    @Override
    public void onOpenStreamSuccess(final P2PCamera camera) {
        VueThreadUtil.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                VueCamera vueCamera = camera.getCameraDetails();
                CameraConnectionStateListenerHolder connectionListenerHolder;
                synchronized (cameraConnectionsLock) {
                    connectionListenerHolder = cameraConnectionListenerHolders.get(vueCamera.identifier);
                }
                // The listener may already have been removed for this camera
                CameraConnectionStateListener connectionListener = null;
                // The holder may already be gone if closeCameraConnection or a failure removed it
                // before this runnable ran.
                if (connectionListenerHolder != null) {
                    connectionListener = connectionListenerHolder.cameraConnectionStateListener;
                }
                if (connectionListener != null) {
                    Log.i(TAG, "onOpenStreamSuccess, listener is not null");
                    connectionListenerHolder.cameraConnectionStateListener
                            .onCameraConnected(vueCamera.identifier, camera.getLiveStreamUrl(),
                                    camera.getConnectionDescription());
                } else {
                    Log.i(TAG, "onOpenStreamSuccess, BUT listener is null");
                }
            }
        });
    }

    @Override
    public void onCameraFailed(final String cameraId) {
        VueThreadUtil.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                CameraConnectionStateListenerHolder connectionListenerHolder;
                synchronized (cameraConnectionsLock) {
                    connectionListenerHolder = cameraConnectionListenerHolders.get(cameraId);
                }
                // The listener may already have been removed for this camera
                CameraConnectionStateListener connectionListener = null;
                if (connectionListenerHolder != null) {
                    connectionListener = connectionListenerHolder.cameraConnectionStateListener;
                }
                synchronized (cameraConnectionsLock) {
                    // The holder is removed before notifying, so a listener that reopens the
                    // camera from onCameraConnectFailed registers a fresh holder that this removal
                    // cannot drop.
                    cameraConnectionListenerHolders.remove(cameraId);
                }
                if (connectionListener != null) {
                    connectionListener.onCameraConnectFailed(cameraId);
                }
            }
        });
    }

    @Override
    public void onCameraQualityReport(final P2PCamera camera, final int jitter, final int packetsLost,
                                      final float fractionLost, final boolean isVideo) {
        VueThreadUtil.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                String identifier = camera.getCameraDetails() != null ?
                        camera.getCameraDetails().identifier : "";
                // A camera without details maps to the empty identifier and normally finds no
                // holder.
                CameraConnectionStateListenerHolder connectionListenerHolder;
                synchronized (cameraConnectionsLock) {
                    connectionListenerHolder = cameraConnectionListenerHolders.get(identifier);
                }
                if (connectionListenerHolder != null) {
                    connectionListenerHolder.cameraConnectionStateListener
                            .onCameraQualityReport(identifier, jitter, packetsLost, fractionLost, isVideo);
                }
            }
        });
    }

    //endregion

    //region --Initialization and Uninitialization--

    /**
     * Initializes the host, origin, and clientId for the VueClient
     *
     * @param host The host which will be connected to
     * @param port The port which will be connected to
     * @param origin An optional origin
     * @param serverUrl The server url used by the REST client
     * @param clientId Your company specific clientId
     * @param clientSecret Your company specific clientSecret
     * @param callback Callback with Vue response
     */
    public void initialize(final String host, final int port, final String origin,
                           final String serverUrl, final String clientId, final String clientSecret,
                           final VueCallback<VueResponse> callback) {
        // A first initialize sets fields synchronously; a repeat call clears host and origin,
        // uninitializes, then applies the new values once that completes.
        if (!isInitialized()) {
            this.host = host;
            this.port = port;
            this.origin = origin;
            loadStoredTokens();
            restClient = new RestClient(clientId, clientSecret, serverUrl);
            initializedTimeMillis = (new Date()).getTime();
            VueThreadUtil.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            });
        } else {
            // Clearing host here makes isInitialized report false while the reinitialization is in
            // progress.
            this.host = null;
            this.origin = null;
            uninitialize(new VueCallback<VueResponse>() {
                @Override
                protected void onSuccessAction(VueResponse response) {
                    VueClient.this.host = host;
                    VueClient.this.port = port;
                    VueClient.this.origin = origin;
                    loadStoredTokens();
                    // Unlike the first-time path, initializedTimeMillis is not reset on
                    // reinitialization.
                    restClient = new RestClient(clientId, clientSecret, serverUrl);
                    VueThreadUtil.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }
                    });
                }

                @Override
                protected void onFailedAction(VueErrorResponse errorResponse) {
                    Log.i(TAG, "Error uninitializing P2PClient: " + errorResponse.errorMessage);
                    // An uninitialize failure is logged and reinitialization proceeds anyway.
                    onSuccessAction(null);
                }
            });
        }
    }


    /**
     * Uninitializes the VueClient, removing the host and connections
     *
     * @param vueCallback Callback with Vue response
     */
    public void uninitialize(final VueCallback<VueResponse> vueCallback) {
        // A call made while an uninitialize is already in progress is ignored and its callback is
        // never invoked.
        if (!uninitializing) {
            uninitializing = true;
            // restClient and host are cleared first, so REST calls made after this point fail
            // until initialize runs again.
            restClient = null;
            host = null;
            // A busy connection manager is disconnected too, so a connect that is still in
            // progress is torn down.
            if (connectionManager.isConnected() || connectionManager.isBusy()) {
                connectionManager.doDisconnect(new VueCallback<VueResponse>() {
                    @Override
                    protected void onSuccessAction(VueResponse response) {
                        uninitializing = false;
                        VueThreadUtil.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // vueCallback must not be null; it is called without a check.
                                vueCallback.onSuccess(null);
                            }
                        });
                    }

                    @Override
                    protected void onFailedAction(VueErrorResponse errorResponse) {
                        Log.e(TAG, "Connection Manager disconnect error: " + errorResponse.errorMessage);
                        // A disconnect error still completes uninitialization, so callers always
                        // get onSuccess.
                        onSuccessAction(null);
                    }
                });
            } else { // not connected
                uninitializing = false;
                VueThreadUtil.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        vueCallback.onSuccess(null);
                    }
                });
            }
        }
    }

    //endregion

    //region --Authentication--

    /**
     * Allows for an access token to be used for authentication without having to have
     * signIn(...) be called
     *
     * @param authenticationToken The access token to be used
     */
    public void setAuthenticationToken(String authenticationToken) {
        this.accessToken = authenticationToken;
        // The refresh token is cleared so autoAuthenticate cannot reuse one from a previous
        // sign-in with this externally supplied access token.
        this.refreshToken = null;
        saveTokens();
    }

    /**
     * Provide method for an app to re-authenticate user based on stored access information
     *
     * @param callback Callback with authentication response
     */
    public void autoAuthenticate(final VueCallback<AuthenticationResponse> callback) {
        VueCallback<AuthenticationResponse> autoAuthenticationCallback = new VueCallback<AuthenticationResponse>() {
            @Override
            protected void onSuccessAction(AuthenticationResponse response) {
                VueClient.this.accessToken = response.data.access_token;
                VueClient.this.refreshToken = response.data.refresh_token;
                saveTokens();
                callback.onSuccess(response);
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse) {
                callback.onFailure(errorResponse);
            }
        };
        // The stored refresh token is sent as is; nothing here checks hasRefreshToken first.
        restClient.authenticateWithRefreshToken(refreshToken, autoAuthenticationCallback);
    }

    /**
     * Allows user to sign in to system to perform future communication
     *
     * @param userId A string to identify user
     * @param password The password the user is authenticating with
     * @param callback Callback with authentication response
     */
    public void signIn(final String userId, final String password,
                       final VueCallback<AuthenticationResponse> callback) {

        VueCallback<AuthenticationResponse> authenticationCallback = new VueCallback<AuthenticationResponse>() {
            @Override
            protected void onSuccessAction(AuthenticationResponse response) {
                VueClient.this.accessToken = response.data.access_token;
                VueClient.this.refreshToken = response.data.refresh_token;
                saveTokens();
                callback.onSuccess(response);
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse) {
                callback.onFailure(errorResponse);
            }
        };
        restClient.authenticate(userId, password, authenticationCallback);
    }

    /**
     * Will sign out the user
     *
     * @param callback Callback with Vue response
     */
    public void signOut(final VueCallback<VueResponse> callback) {
        VueCallback<VueResponse> signOutCallback = new VueCallback<VueResponse>() {
            @Override
            protected void onSuccessAction(VueResponse response) {
                VueClient.this.accessToken = null;
                VueClient.this.refreshToken = null;
                saveTokens();
                callback.onSuccess(response);
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse) {
                // Tokens are cleared locally even when the server call fails, so the user is
                // always signed out on this device.
                VueClient.this.accessToken = null;
                VueClient.this.refreshToken = null;
                saveTokens();
                callback.onFailure(errorResponse);
            }
        };
        restClient.deleteAuthenticationToken(signOutCallback);
    }

    /**
     * Creates an account for user
     *
     * @param userId User id to identify user with
     * @param password Password for authenticating
     * @param callback Callback with Vue response
     */
    public void createUser(String userId, String password, VueCallback<VueResponse> callback) {
        restClient.createUser(userId, password, callback);
    }

    /**
     * Verifies an account
     *
     * @param userId User id for account
     * @param verificationCode Verification code sent to user when created
     * @param callback Callback with Vue response
     */
    public void verifiyUser(String userId, String verificationCode, VueCallback<VueResponse> callback) {
        restClient.verifyUser(userId, verificationCode, callback);
    }

    /**
     * Request a password change
     *
     * @param userId User id the password change will be requested for
     * @param callback Callback with Vue response
     */
    public void requestPasswordChange(String userId, VueCallback<VueResponse> callback) {
        restClient.requestResetPassword(userId, callback);
    }

    /**
     * Change the password for an account
     *
     * @param userId User id for account
     * @param verificationCode Verification code that a user is sent
     * @param newPassword New password for the account
     * @param callback Callback with Vue response
     */
    public void changePassword(String userId, String verificationCode,
                               String newPassword, VueCallback<VueResponse> callback) {
        restClient.resetPasswordFor(userId, verificationCode, newPassword, callback);
    }

    //endregion

    //region --Camera Provisioning & Opening Connection--

    /**
     * Provisions a camera to be accessible for account
     *
     * @param cameraId Identifier for specific camera
     * @param authKey Authentication key found on camera
     * @param cameraName Name for camera
     * @param callback Callback with Vue response
     */
    public void provisionCamera(String cameraId, String authKey, String cameraName, VueCallback<VueResponse> callback) {
        restClient.provisionCamera(cameraId, authKey, cameraName, callback);
    }

    /**
     * Deprovisions a camera from the account
     *
     * @param cameraId Identifier for specific camera
     * @param callback Callback with Vue response
     */
    public void deprovisionCamera(String cameraId, VueCallback<VueResponse> callback) {
        restClient.deProvisionCamera(cameraId, callback);
    }

    /**
     * Opens a connection to the specific camera identified by the cameraId, and executes the stateChangeListener
     * passed along with the appropriate callback method
     *
     * @param cameraId Identifier for specific camera
     * @param cameraConnectionStateListener CameraConnectionStateListener in order to control the connection
     */
    public void openCameraConnection(final String cameraId,
                                     final CameraConnectionStateListener cameraConnectionStateListener) {
        if (cameraConnectionStateListener == null) {
            throw new RuntimeException("openCameraConnection: cameraConnectionStateListener must not be null");
        } else {
            CameraConnectionStateListenerHolder cameraConnectionStateListenerHolder =
                    new CameraConnectionStateListenerHolder(cameraConnectionStateListener);
            synchronized (cameraConnectionsLock) {
                // Registering again for the same cameraId replaces the earlier holder, and its
                // initTime, so pending close callbacks for the old one become no-ops.
                cameraConnectionListenerHolders.put(cameraId, cameraConnectionStateListenerHolder);
            }
        }

        // The server connection is established on demand; a failure there is reported through
        // onCameraFailed, which also drops the holder just registered.
        if (!connectionManager.isConnected()) {
            connectionManager.connectToServer(host, new VueCallback<VueResponse>() {
                @Override
                protected void onSuccessAction(VueResponse response) {
                    VueThreadUtil.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            cameraConnectionStateListener.onCameraConnecting(cameraId);
                        }
                    });
                    // onCameraConnecting is queued to the main thread while the tunnel is opened
                    // right away, so the listener may not yet have seen it when the tunnel work
                    // begins.
                    P2PCameraHelper.sharedInstance().openTunnelForCamera(cameraId, VueClient.this);
                }

                @Override
                protected void onFailedAction(VueErrorResponse errorResponse) {
                    onCameraFailed(cameraId);
                }
            });
        } else {
            VueThreadUtil.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    cameraConnectionStateListener.onCameraConnecting(cameraId);
                }
            });
            P2PCameraHelper.sharedInstance().openTunnelForCamera(cameraId, this);
        }
    }

    /**
     * Closes any active connection to the specific camera identified by the cameraId, and notifies the
     * registered connection state listener
     *
     * @param cameraId Identifier for specific camera
     */
    public void closeCameraConnection(final String cameraId) {
        CameraConnectionStateListenerHolder cameraConnectionStateListenerHolder;
        synchronized (cameraConnectionsLock) {
            cameraConnectionStateListenerHolder = cameraConnectionListenerHolders.get(cameraId);
        }
        if (cameraConnectionStateListenerHolder != null) {
            // The holder's initTime identifies this particular registration, so a later
            // openCameraConnection for the same camera, which puts a new holder, is not notified
            // or removed by this close.
            final long closeListenerInitTime = cameraConnectionStateListenerHolder.initTime;
            VueThreadUtil.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    CameraConnectionStateListenerHolder camConnectionListenerHolder;
                    synchronized (cameraConnectionsLock) {
                        camConnectionListenerHolder = cameraConnectionListenerHolders.get(cameraId);
                    }
                    // The check runs on the main thread because the holder may have been replaced
                    // or removed between scheduling and running.
                    if (camConnectionListenerHolder != null && closeListenerInitTime == camConnectionListenerHolder.initTime) {
                        camConnectionListenerHolder.cameraConnectionStateListener.onCameraDisconnecting(cameraId);
                    }

                }
            });
            VueCallback<VueResponse> closeCameraCallback =
                    new VueCallback<VueResponse>() {
                        @Override
                        protected void onSuccessAction(VueResponse response) {
                            VueThreadUtil.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    CameraConnectionStateListenerHolder connectionListenerHolder;
                                    synchronized (cameraConnectionsLock) {
                                        connectionListenerHolder = cameraConnectionListenerHolders.get(cameraId);
                                    }
                                    if (connectionListenerHolder != null) {
                                        synchronized (cameraConnectionsLock) {
                                            // Only the holder that was current when the close
                                            // began is removed; a newer registration for the same
                                            // camera is left in place.
                                            if (closeListenerInitTime == connectionListenerHolder.initTime) {
                                                cameraConnectionListenerHolders.remove(cameraId);
                                            } else {
                                                Log.i(TAG, "closeCameraConnection initTime is different, will not remove");
                                            }
                                        }
                                        // The disconnected notice goes only to the listener whose
                                        // close was requested, never to a newer registration.
                                        if (closeListenerInitTime == connectionListenerHolder.initTime) {
                                            connectionListenerHolder.cameraConnectionStateListener.onCameraDisconnected(cameraId);
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        protected void onFailedAction(VueErrorResponse errorResponse) {
                            Log.e(TAG, "Close camera connection error: " + errorResponse.errorMessage);
                            VueThreadUtil.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    CameraConnectionStateListenerHolder connectionListenerHolder;
                                    synchronized (cameraConnectionsLock) {
                                        connectionListenerHolder = cameraConnectionListenerHolders.get(cameraId);
                                    }
                                    // On failure the camera is treated as closed the same way as
                                    // on success, so the listener still gets onCameraDisconnected.
                                    if (connectionListenerHolder != null) {
                                        synchronized (cameraConnectionsLock) {
                                            if (closeListenerInitTime == connectionListenerHolder.initTime) {
                                                cameraConnectionListenerHolders.remove(cameraId);
                                            } else {
                                                Log.i(TAG, "closeCameraConnection initTime is different, will not remove");
                                            }
                                        }
                                        if (closeListenerInitTime == connectionListenerHolder.initTime) {
                                            connectionListenerHolder.cameraConnectionStateListener.onCameraDisconnected(cameraId);
                                        }
                                    }
                                }
                            });
                        }

                    };
            P2PCameraHelper.sharedInstance().closeAndCleanCamera(cameraId, closeCameraCallback);
        }
    }

    //endregion

    //region --Live Stream Mode & Audio--

    /**
     * Sets the live stream mode for a specific camera
     *
     * @param mode The live stream mode
     * @param cameraId The identifier for the specific camera
     * @param bitrate The bitrate for the live stream
     * @param callback Callback with Vue response
     */
    public void setLiveStreamMode(VueSDKConstants.VueLiveStreamMode mode,
                                  String cameraId, int bitrate ,VueCallback<VueResponse> callback) {
        // The accepted range is 400000 to 10000000 bits per second inclusive; out-of-range values
        // fail through the callback on the main thread without contacting the camera.
        if (bitrate < VueSDKConstants.MIN_LIVE_STREAM_BITRATE || bitrate > VueSDKConstants.MAX_LIVE_STREAM_BITRATE) {
            VueErrorResponse e = new VueErrorResponse(VueSDKConstants.VueErrorType.Other,
                    "Invalid bitrate, must be between 40 KBits and 10 MBits");
            VueThreadUtil.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e);
                }
            });
            return;
        }

        int width;
        int height;
        int framerate;

        P2PCameraHelper cameraHelper = P2PCameraHelper.sharedInstance();
        P2PCameraHelper.ActiveCameraObject activeCameraObject = cameraHelper.getActiveCameraObjectForCamera(cameraId);
        // When no stream is active for cameraId the callback is never invoked.
        if (activeCameraObject != null) {
            switch (mode) {
                case VueLiveStreamMode_1280x720_10:
                    width = 1280;
                    height = 720;
                    framerate = 10;
                    break;
                case VueLiveStreamMode_1280x720_15:
                    width = 1280;
                    height = 720;
                    framerate = 15;
                    break;
                case VueLiveStreamMode_1280x720_30:
                    width = 1280;
                    height = 720;
                    framerate = 30;
                    break;
                case VueLiveStreamMode_640x360_10:
                    width = 640;
                    height = 360;
                    framerate = 10;
                    break;
                case VueLiveStreamMode_640x360_15:
                    width = 640;
                    height = 360;
                    framerate = 15;
                    break;
                case VueLiveStreamMode_640x360_30:
                    width = 640;
                    height = 360;
                    framerate = 30;
                    break;
                case VueLiveStreamMode_320x184_10:
                    width = 320;
                    height = 184;
                    framerate = 10;
                    break;
                case VueLiveStreamMode_320x184_15:
                    width = 320;
                    height = 184;
                    framerate = 15;
                    break;
                case VueLiveStreamMode_320x184_30:
                    width = 320;
                    height = 184;
                    framerate = 30;
                    break;
                default:
                    VueThreadUtil.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            VueErrorResponse errorResponse = new VueErrorResponse(VueSDKConstants.VueErrorType.Other, "Uknown live stream mode");
                            callback.onFailure(errorResponse);
                        }
                    });

                    return;
            }
            activeCameraObject.p2PCamera.setLiveStreamingFormat(width, height, bitrate, framerate, new VueCallback<VueResponse>() {
                @Override
                protected void onSuccessAction(VueResponse response) {
                    callback.onSuccess(response);
                }

                @Override
                protected void onFailedAction(VueErrorResponse errorResponse) {
                    callback.onFailure(errorResponse);
                }
            });
        }
    }

    /**
     * Wakes a camera to allow a connection to be established
     *
     * @param cameraId Identifier for specific camera
     * @param callback Callback with Vue response
     */
    public void wakeCamera(String cameraId, VueCallback<VueResponse> callback) {
        restClient.wakeUpCamera(cameraId, callback);
    }

    /**
     * Sends an audio packet to the camera
     *
     * @param audioData The bytes which contain the raw audio data
     * @param packetSize The size of the packet
     * @param cameraId Identifier for specific camera
     * @return Returns true if packet was sent successsfully, false if no camera stream is open
     */
    public boolean sendAudioPacket(byte[] audioData, int packetSize, String cameraId) {
        P2PCameraHelper cameraHelper = P2PCameraHelper.sharedInstance();
        P2PCameraHelper.ActiveCameraObject activeCameraObject = cameraHelper.getActiveCameraObjectForCamera(cameraId);
        if (activeCameraObject != null) {
            activeCameraObject.p2PCamera.sendAudioPacket(audioData, packetSize);
            return true;
        } else {
            Log.e(TAG, "No open camera stream for cameraId:" + cameraId + ", cannot send audio packet");
        }
        return false;
    }

    //endregion

    //region --Get Cameras--

    private void organizeGetCamerasResponse(final GetCamerasResponse getCamerasResponse,
                                            final VueCallback<GetCamerasResponse> callback) {
        ArrayList<VueCamera> offlineCameras = new ArrayList<VueCamera>();
        final ArrayList<VueCamera> onlineCameras = new ArrayList<VueCamera>();

        // Only "online" and "offline" cameras are kept; a camera with any other status is dropped
        // from the returned list.
        onlineCameras.addAll(getCameraListByStatus(getCamerasResponse.data.cameras,
                "online"));
        offlineCameras.addAll(getCameraListByStatus(getCamerasResponse.data.cameras,
                "offline"));

        if (offlineCameras.size() == 0) {
            sortCameras(onlineCameras);
            getCamerasResponse.data.cameras = onlineCameras;
            VueThreadUtil.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(getCamerasResponse);
                }
            });
        } else {
            // Offline cameras are checked for sleeping status before the list is returned
            final VueRunningCount retrievedStatuses = new VueRunningCount();
            for (final VueCamera eachOfflineCamera : offlineCameras) {
                VueCallback<GetSleepingStatusResponse> getSleepingStatusCallback = new VueCallback<GetSleepingStatusResponse>() {
                    @Override
                    protected void onSuccessAction(GetSleepingStatusResponse getSleepingStatusResponse) {
                        // Only a "sleeping" answer changes the status; any other answer leaves the
                        // camera offline.
                        if (getSleepingStatusResponse != null && getSleepingStatusResponse.data != null &&
                                "sleeping".equals(getSleepingStatusResponse.data.sleepStatus)) {
                            eachOfflineCamera.status = "sleeping";
                        }
                        // Completion is detected by counting callbacks, so the list is delivered
                        // once, after the last offline camera has answered, whatever order the
                        // answers arrive in.
                        retrievedStatuses.count++;
                        // offlineCameras is never empty here because the empty case is handled
                        // above, so the count always reaches this size.
                        if (retrievedStatuses.count == offlineCameras.size()) {
                            onlineCameras.addAll(offlineCameras);
                            sortCameras(onlineCameras);
                            getCamerasResponse.data.cameras = onlineCameras;
                            VueThreadUtil.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(getCamerasResponse);
                                }
                            });
                        }
                    }

                    @Override
                    protected void onFailedAction(final VueErrorResponse errorResponse) {
                        // A failed status lookup still counts toward completion; if the last
                        // callback to arrive is a failure the whole request fails, even when
                        // earlier lookups succeeded.
                        retrievedStatuses.count++;
                        if (retrievedStatuses.count == offlineCameras.size()) {
                            VueThreadUtil.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(errorResponse);
                                }
                            });
                        }
                    }
                };
                getCamerasSleepStatus(eachOfflineCamera.identifier, getSleepingStatusCallback, true);
            }
        }
    }

    /**
     * Gets list of cameras linked to account
     *
     * @param callback Callback with getCameras response
     */
    public void getCameras(final VueCallback<GetCamerasResponse> callback) {
        final VueCallback<GetCamerasResponse> getCamerasCallback = new VueCallback<GetCamerasResponse>() {
            @Override
            protected void onSuccessAction(final GetCamerasResponse getCamerasResponse) {
                if (getCamerasResponse != null && getCamerasResponse.data != null &&
                    getCamerasResponse.data.cameras != null) {
                    organizeGetCamerasResponse(getCamerasResponse, callback);
                } else {
                    VueThreadUtil.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(getCamerasResponse);
                        }
                    });
                }
            }

            @Override
            protected void onFailedAction(final VueErrorResponse errorResponse) {
                VueThreadUtil.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorResponse);
                    }
                });
            }
        };
        restClient.getCameraList(getCamerasCallback);
    }

    /**
     * Renames the camera which is represented by the cameraId
     *
     * @param cameraId Identifier for specific camera
     * @param newName New name for camera
     * @param callback Callback with Vue response
     */
    public void renameCamera(String cameraId, String newName, VueCallback<VueResponse> callback) {
        restClient.renameCamera(cameraId, newName, callback);
    }

    /**
     * Check if a camera is sleeping
     *
     * @param cameraId Identifier for specific camera
     * @param callback Callback with GetSleepingStatus response
     */
    public void getCamerasSleepStatus(String cameraId, VueCallback<GetSleepingStatusResponse> callback) {
        getCamerasSleepStatus(cameraId, callback, false);
    }

    private void getCamerasSleepStatus(String cameraId,
                                       VueCallback<GetSleepingStatusResponse> callback, boolean internal) {
        // The internal flag is not used here; both overloads make the same request.
        restClient.getIsCameraSleeping(cameraId, callback);
    }

    //endregion

    //region --Notifications--

    /**
     * Allows to set notification token
     *
     * @param deviceToken Registered device token
     * @param callback Callback with Vue response
     */
    public void setNotificationToken(String deviceToken, VueCallback<VueResponse> callback) {
        restClient.addNotificationToken(deviceToken, callback);
    }

    /**
     * Clear device notification tokens
     *
     * @param callback Callback with Vue response
     */
    public void clearNotificationTokens(VueCallback<VueResponse> callback) {
        // Passing null clears the notification tokens without naming a specific device token.
        restClient.clearNotificationToken(null, callback);
    }

    //endregion

    //region --Events & Media--

    /**
     * Get Events for camera
     *
     * @param cameraId Identifier for specific camera
     * @param startTime The start time, in seconds since the epoch
     * @param seconds The number of seconds to display media from starting at startTime
     * @param maxCount The maximum count of assets returned
     * @param eventPageOffset The pagination offset
     * @param callback Callback with get events response
     */
    public void getEvents(String cameraId, long startTime, long seconds,
                          int maxCount, int eventPageOffset, VueCallback<GetEventsResponse> callback) {
        restClient.getEvents(cameraId, null, startTime, seconds, maxCount, eventPageOffset, callback);
    }

    /**
     * Get Media for camera
     *
     * @param cameraId Identifier for specific camera
     * @param mediaType The media type
     * @param startTime The start time, in seconds since the epoch
     * @param seconds The number of seconds to display media from starting at startTime
     * @param maxCount The maximum count of assets returned
     * @param mediaPageOffset The pagination offset
     * @param callback Callback with get media response
     */
    public void getMedia(String cameraId, String mediaType, long startTime,
                         long seconds,
                         int maxCount, int mediaPageOffset, VueCallback<GetMediaResponse> callback) {
        // Media is always requested with the boolean flag set to true; getEvents passes null for
        // its second argument.
        restClient.getMedia(cameraId, mediaType, true, startTime, seconds, maxCount, mediaPageOffset, callback);
    }

    /**
     * Get video segments that reflect the actual timeline of video availability on the device
     *
     * @param cameraId Identifier for specific camera
     * @param startTime The start time, in seconds since the epoch
     * @param seconds The number of seconds to display media from starting at startTime
     * @param callback Callback with get video segments response
     */
    public void getVideoSegments(String cameraId, long startTime, long seconds,
                                 final VueCallback<GetVideoSegmentsResponse> callback) {
        VueCallback<GetVideoSegmentsResponse> getVideoSegmentsCallback =
                new VueCallback<GetVideoSegmentsResponse>() {
                    @Override
                    protected void onSuccessAction(GetVideoSegmentsResponse getVideoSegmentsResponse) {
                        if (getVideoSegmentsResponse != null && getVideoSegmentsResponse.data != null &&
                                getVideoSegmentsResponse.data.media != null && getVideoSegmentsResponse.data.media.size() >  0) {
                            ArrayList<VueMediaVideoAvailItem> rawList = getVideoSegmentsResponse.data.media;
                            // rawList was checked non-null and non-empty above, so this test
                            // always passes.
                            if (rawList != null) {
                                Collections.sort(rawList, new Comparator<VueMediaVideoAvailItem>() {
                                    @Override
                                    public int compare(VueMediaVideoAvailItem mediaAvailItem,
                                                       VueMediaVideoAvailItem otherMediaAvailItem) {
                                        // The cast of a long difference to int can wrap for gaps
                                        // beyond about 68 years in seconds; for normal timestamps
                                        // this sorts newest first, e.g. 200 before 100.
                                        return (int)(otherMediaAvailItem.utcTime - mediaAvailItem.utcTime);
                                    }
                                });
                                // Segments are built for the caller's requested range, without the
                                // extra allowance added to the query.
                                getVideoSegmentsResponse.data.videoSegments =
                                        P2PClient.sortMediaAvailItemsIntoVideoSegments(rawList,
                                                startTime, startTime + seconds);
                            }
                        }
                        VueThreadUtil.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(getVideoSegmentsResponse);
                            }
                        });
                    }

                    @Override
                    protected void onFailedAction(final VueErrorResponse errorResponse) {
                        VueThreadUtil.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(errorResponse);
                            }
                        });
                    }
                };
        // The query window is padded by 30 seconds on each side so segments straddling the edges
        // are returned; for startTime 1000 and seconds 60 it asks from 970 for 120 seconds, while
        // the segment split below still uses 1000 to 1060.
        restClient.getMediaVideoAvailability(
                cameraId,
                startTime - DEFAULT_VIDEO_AVAIL_EXTRA_ALLOWANCE_SECONDS,
                DEFAULT_VIDEO_AVAIL_EXTRA_ALLOWANCE_SECONDS * 2 + seconds,
                0, 0,
                getVideoSegmentsCallback);
    }

    //endregion

    //region --Settings--

    /**
     * Get list of current settings
     *
     * @param callback Callback with get user settings response
     */
    public void getUserSettings(final VueCallback<GetUserSettingsResponse> callback) {
        // Converts the raw settings map into a list of VueSetting objects
        VueCallback<GetSettingsResponse> getUserSettingsCallback =
                new VueCallback<GetSettingsResponse>() {
            @Override
            protected void onSuccessAction(GetSettingsResponse response) {
                GetUserSettingsResponse getUserSettingsResponse = new GetUserSettingsResponse();
                getUserSettingsResponse.data = new GetUserSettingsResponse.Data();
                getUserSettingsResponse.data.userSettings = new ArrayList<>();

                if (response != null && response.data != null &&
                    response.data.baseSettings != null) {
                    Iterator<Map.Entry<String, BaseSetting>> it = response.data.baseSettings.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, BaseSetting> pair = it.next();
                        String settingId = pair.getKey();
                        BaseSetting baseSetting = pair.getValue();
                        VueSetting eachSetting = VueSetting.settingFromBaseSetting(baseSetting, settingId);
                        getUserSettingsResponse.data.userSettings.add(eachSetting);
                        // Each entry is removed from the response map as it is converted, so the
                        // raw map is empty afterwards.
                        it.remove();
                    }
                }
                VueThreadUtil.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(getUserSettingsResponse);
                    }
                });
            }

            @Override
            protected void onFailedAction(final VueErrorResponse errorResponse) {
                VueThreadUtil.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorResponse);
                    }
                });
            }
        };
        restClient.getUserSettings(getUserSettingsCallback);
    }

    /**
     * Set a user setting
     *
     * @param vueSetting A setting to be sent to server
     * @param callback Callback with Vue response
     */
    public void setUserSetting(VueSetting vueSetting, VueCallback callback) {
        // Each call sends a map with exactly one setting, keyed by identifier.
        HashMap<String, String> setSettingMap = new HashMap<>();
        setSettingMap.put(vueSetting.identifier, vueSetting.state);
        restClient.setUserSetting(setSettingMap, callback);
    }

    /**
     * Get list of current camera settings
     *
     * @param cameraId Identifier for specific camera
     * @param callback Callback with get camera settings response
     */
    public void getCameraSettings(String cameraId,
                                  VueCallback<GetCameraSettingsResponse> callback) {
        VueCallback<GetSettingsResponse> getCameraSettingsCallback =
                new VueCallback<GetSettingsResponse>() {
            @Override
            protected void onSuccessAction(GetSettingsResponse response) {
                GetCameraSettingsResponse getCameraSettingsResponse = new GetCameraSettingsResponse();
                getCameraSettingsResponse.data = new GetCameraSettingsResponse.Data();
                getCameraSettingsResponse.data.cameraSettings = new ArrayList<VueSetting>();

                if (response != null && response.data != null &&
                    response.data.baseSettings != null) {
                    Iterator<Map.Entry<String, BaseSetting>> it = response.data.baseSettings.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, BaseSetting> pair = it.next();
                        String settingId = pair.getKey();
                        BaseSetting baseSetting = pair.getValue();
                        VueSetting eachSetting = VueSetting.settingFromBaseSetting(baseSetting, settingId);
                        getCameraSettingsResponse.data.cameraSettings.add(eachSetting);
                        it.remove();
                    }
                }
                VueThreadUtil.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(getCameraSettingsResponse);
                    }
                });
            }

            @Override
            protected void onFailedAction(final VueErrorResponse errorResponse) {
                VueThreadUtil.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(errorResponse);
                    }
                });
            }
        };
        restClient.getCameraSettings(cameraId, getCameraSettingsCallback);
    }

    /**
     * Set a camera setting
     *
     * @param cameraId Identifier for specific camera
     * @param vueSetting A setting to be sent to server
     * @param callback Callback with Vue response
     */
    public void setCameraSetting(String cameraId, VueSetting vueSetting, VueCallback<VueResponse> callback) {
        HashMap<String, String> setSettingMap = new HashMap<>();
        setSettingMap.put(vueSetting.identifier, vueSetting.state);
        restClient.setCameraSetting(setSettingMap, cameraId, callback);
    }

    //endregion

}
