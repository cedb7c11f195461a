package com.cydenia.vuesdk.internal;

import android.content.Context;
import android.util.Log;

import com.cydenia.vuesdk.VueSDKConstants;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.internal.callbacks.P2PLiveStreamQualityListener;
import com.cydenia.vuesdk.internal.callbacks.P2PResponseCallback;
import com.cydenia.vuesdk.model.VueCamera;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;
import com.cydenia.vuesdk.util.VueThreadUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Helper class for working with VueCameras. It mangages the connection to the cameras,
 * following handling re-connects etc
 *
 */
public class P2PCameraHelper {
    private static final long CAMERA_SHUT_DOWN_TIMEOUT = 3000;
    private static final int ACTION_ON_CLOSE_REMOVE = 0;
    private static final int ACTION_ON_CLOSE_RECONNECT = 1;
    private static final int ACTION_ON_CONNECT_STREAM = 0;
    private static final int ACTION_ON_CONNECT_DISCONNECT = 1;
    private static final String TAG = P2PCameraHelper.class.getSimpleName();
    private static P2PCameraHelper sP2PCameraHelper;
    private final Object mActiveCameraListLock = new Object();
    private boolean DEBUG = true;
    private Context mContext;
    private ArrayList<ActiveCameraObject> mActiveCameraList;

    /**
     * Constructor
     *
     * @param context context
     */
    private P2PCameraHelper(Context context) {
        mContext = context;
        mActiveCameraList = new ArrayList<>();
    }

    /**
     * Intialize the singleton. This needs to be done as soon as the SDK is initialized
     *
     * @param context context
     */
    public static void initialize(Context context) {
        // Replaces any existing instance, dropping its active camera list.
        sP2PCameraHelper = new P2PCameraHelper(context);
    }

    /**
     * Returns the current singleton instance.
     *
     * @return P2PCameraHelper
     */
    public static P2PCameraHelper sharedInstance() {
        // Must be called after initialize(); otherwise it fails fast instead of returning null.
        if (sP2PCameraHelper == null) {
            throw new RuntimeException("p2pCameraHelper needs to be initialized in Application class");
        }
        return sP2PCameraHelper;
    }

    /**
     * Cancels any registered load. Currently does nothing.
     *
     * @param cameraId          camera identifier
     * @param cancelledCallback cancelledCallback
     */
    public void cancelLoad(String cameraId, P2PResponseCallback cancelledCallback) {

    }

    /**
     * True if the camera is currently being handled by the HELPER
     *
     * @param cameraId cameraId
     * @return true if the camera is active
     */
    public boolean isCameraActive(String cameraId) {
        boolean returnVal = false;
        synchronized (mActiveCameraListLock) {
            for (ActiveCameraObject eachCamera : mActiveCameraList) {
                if (eachCamera.cameraId.equals(cameraId)) {
                    returnVal = true;
                    break;
                }
            }
        }
        return returnVal;
    }

    /**
     * True if the camera is currently handled by the HELPER and busy
     *
     * @param cameraId cameraId
     * @return true if the camera is busy
     */
    public boolean isCameraBusy(String cameraId) {
        boolean returnVal = false;
        synchronized (mActiveCameraListLock) {
            for (ActiveCameraObject eachCamera : mActiveCameraList) {
                if (eachCamera.cameraId.equals(cameraId)) {
                    returnVal = eachCamera.busy;
                    break;
                }
            }
        }
        return returnVal;
    }

    /**
     * Returns the current ActiveCameraObject for cameraId. If not currently being hanndled, returns null
     *
     * @param cameraId cameraId
     * @return ActiveCameraObject
     */
    public ActiveCameraObject getActiveCameraObjectForCamera(String cameraId) {
        ActiveCameraObject returnObject = null;
        synchronized (mActiveCameraListLock) {
            for (ActiveCameraObject eachCameraObject : mActiveCameraList) {
                if (eachCameraObject.cameraId.equals(cameraId)) {
                    returnObject = eachCameraObject;
                    break;
                }
            }
        }
        return returnObject;
    }

    /**
     * Removes the camera from the internal list
     *
     * @param cameraId camera ID to remove
     */
    private void removeCameraFromList(String cameraId) {
        // Removes only the first entry with this id; the open path does not add a second entry for
        // an id that is already active.
        synchronized (mActiveCameraListLock) {
            for (int i = 0; i < mActiveCameraList.size(); i++) {
                ActiveCameraObject eachCameraObject = mActiveCameraList.get(i);
                if (eachCameraObject.cameraId.equals(cameraId)) {
                    mActiveCameraList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Opens a camera tunnel. If the camera is already active, it closes it and re-openes it.
     * It does this only after the initial open is confirmed closed
     * If the camera is active but busy, it only updates the pending actions of the camera
     *
     * @param cameraId            Camera Id
     * @param listener camera helper listener
     */
    public void openTunnelForCamera(String cameraId, CameraHelperListener listener) {

        // check if the camera is active or not
        if (!isCameraActive(cameraId)) {

            Log.i(TAG, "openTunnelForCamera, Camera Is Not Busy");

            // create the camera object
            ActiveCameraObject activeCameraObject = new ActiveCameraObject();
            activeCameraObject.listener = listener;
            activeCameraObject.cameraId = cameraId;
            activeCameraObject.timeCreated = new Date().getTime();
            // Stays busy through both connectToCamera and openLiveStream; only createConnection's
            // success or closeAndCleanCamera clears it.
            activeCameraObject.busy = true;
            activeCameraObject.actionOnClosed = ACTION_ON_CLOSE_RECONNECT;
            activeCameraObject.actionOnConnect = ACTION_ON_CONNECT_STREAM;

            // create the camera
            VueCamera vueCamera = new VueCamera();
            vueCamera.identifier = cameraId;
            final P2PCamera p2pCamera = new P2PCamera(vueCamera);
            activeCameraObject.p2PCamera = p2pCamera;

            // now add this to the list
            synchronized (mActiveCameraListLock) {
                mActiveCameraList.add(activeCameraObject);
            }

            // Now start the actual connection to the camera
            VueCallback<VueResponse> connectWithCameraCallback = new VueCallback<VueResponse>() {
                @Override
                protected void onSuccessAction(VueResponse result) {
                    Log.i(TAG, "In openTunnel, called connectToCamera, onSuccessResult");

                    // Tuneel responded, now open the stream.
                    if (activeCameraObject.actionOnConnect == ACTION_ON_CONNECT_DISCONNECT) {
                        VueCallback<VueResponse> disconnectedCallback = activeCameraObject.onDisconnectedCallback;
                        activeCameraObject.onDisconnectedCallback = null;
                        activeCameraObject.busy = false;
                        closeAndCleanCamera(activeCameraObject.cameraId, disconnectedCallback);
                    } else {
                        createConnection(activeCameraObject);
                    }
                }

                @Override
                protected void onFailedAction(VueErrorResponse errorResponse) {
                    Log.i(TAG, "In openTunnel, called connectToCamera, onFailure result " + errorResponse.errorMessage);
                    if (activeCameraObject.listener != null)
                        activeCameraObject.listener.onCameraFailed(activeCameraObject.cameraId);
                    // On failure the object is dropped without a reconnect. A parked close
                    // callback is still completed with success, since nothing is left to close.
                    P2PCameraHelper.this.removeCameraFromList(cameraId);

                    if (activeCameraObject.actionOnConnect == ACTION_ON_CONNECT_DISCONNECT) {
                        VueCallback<VueResponse> disconnectedCallback = activeCameraObject.onDisconnectedCallback;
                        if (disconnectedCallback != null)
                            disconnectedCallback.onSuccess(null);
                    }
                }
            };
            p2pCamera.connectToCamera(connectWithCameraCallback, new P2PCameraLiveStreamQualityListener(activeCameraObject));
        } else {

            // first get the camera object
            ActiveCameraObject activeCamera = getActiveCameraObjectForCamera(cameraId);
            // Any pending close is turned back into a reconnect, so an open after a close wins; a
            // close parked while connecting is told it was overtaken, as no connect ends it now.
            activeCamera.actionOnClosed = ACTION_ON_CLOSE_RECONNECT;
            activeCamera.actionOnConnect = ACTION_ON_CONNECT_STREAM;
            activeCamera.listener = listener;
            VueCallback<VueResponse> overtakenCloseCallback = activeCamera.onDisconnectedCallback;
            activeCamera.onDisconnectedCallback = null;
            if (overtakenCloseCallback != null)
                overtakenCloseCallback.onFailure(new VueErrorResponse(VueSDKConstants.VueErrorType.Other, "Close overtaken by open"));

            // A busy camera is mid-connect. The updated actions above are picked up when that
            // connect completes, so nothing else is needed here.
            if (activeCamera.busy)
                return;

            // camera already in list, first close this
            // if already connected, then clean up and restart
            closeAndCleanCameraInternal(cameraId, null);
        }
    }

    /**
     * Creates the initial connection for the camera
     *
     * @param activeCameraObject camera object
     */
    private void createConnection(final ActiveCameraObject activeCameraObject) {

        Log.i(TAG, "createConnection called");

        P2PCamera p2PCamera = activeCameraObject.p2PCamera;
        VueCallback<VueResponse> connectionCallback = new VueCallback<VueResponse>() {
            @Override
            protected void onSuccessAction(VueResponse result) {
                Log.i(TAG, "Open Live Stream Callback Success");
                // Cleared before the action check so the close below is not treated as busy.
                activeCameraObject.busy = false;
                if (activeCameraObject.actionOnConnect == ACTION_ON_CONNECT_DISCONNECT) {
                    VueCallback<VueResponse> onDisconnectedCallback = activeCameraObject.onDisconnectedCallback;
                    activeCameraObject.onDisconnectedCallback = null;
                    closeAndCleanCamera(activeCameraObject.cameraId, onDisconnectedCallback);
                } else if (activeCameraObject.listener != null) {
                    if (activeCameraObject.listener != null) {
                        Log.i(TAG, "Open Live Stream Callback Success, calling onOpenStreamSuccess");
                        activeCameraObject.listener.onOpenStreamSuccess(activeCameraObject.p2PCamera);
                    } else
                        Log.e(TAG, "Open Live Stream Callback Success, cant call onOpenStreamSuccess, listener is NULL");
                }
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse) {
                Log.i(TAG, "Open Live Stream Callback Failure: " + errorResponse.errorMessage);
                if (activeCameraObject.listener != null)
                    activeCameraObject.listener.onCameraFailed(activeCameraObject.cameraId);
                // Same failure handling as in openTunnelForCamera: notify the listener, drop the
                // object, and release any parked close as success.
                P2PCameraHelper.this.removeCameraFromList(activeCameraObject.cameraId);
                if (activeCameraObject.actionOnConnect == ACTION_ON_CONNECT_DISCONNECT) {
                    VueCallback<VueResponse> disconnectCallback = activeCameraObject.onDisconnectedCallback;
                    if (disconnectCallback != null)
                        disconnectCallback.onSuccess(null);
                }
            }
        };
        p2PCamera.openLiveStream(connectionCallback, new P2PCameraLiveStreamQualityListener(activeCameraObject));
    }

    /**
     * Closes the current instance of the P2PCamera with the given Id
     *
     * @param cameraId           cameraId
     * @param onCompleteCallback callback. This can be null
     */
    public void closeAndCleanCamera(String cameraId, VueCallback<VueResponse> onCompleteCallback) {

        ActiveCameraObject activeCameraObject = getActiveCameraObjectForCamera(cameraId);
        if (activeCameraObject != null) {
            // Mark the object so that a connect still in progress tears down instead of streaming,
            // and so the close removes it rather than reconnecting.
            activeCameraObject.actionOnConnect = ACTION_ON_CONNECT_DISCONNECT;
            activeCameraObject.actionOnClosed = ACTION_ON_CLOSE_REMOVE;
        }

        closeAndCleanCameraInternal(cameraId, onCompleteCallback);
    }

    /**
     * Internal, called by the public closeCamera
     *
     * @param cameraId           cameraId
     * @param onCompleteCallback callback
     */
    public void closeAndCleanCameraInternal(String cameraId, VueCallback<VueResponse> onCompleteCallback) {

        if (DEBUG)
            Log.i(TAG, "closeAndCleanCamera called");

        // check if the camera is currently active
        if (isCameraActive(cameraId)) {
            ActiveCameraObject activeCameraObject = getActiveCameraObjectForCamera(cameraId);

            // Idle camera: close for real, and finish exactly once via whichever of success,
            // failure or the shutdown timeout arrives first. A busy camera goes to the else branch
            // instead.
            if (!activeCameraObject.busy) {
                Log.i(TAG, "closeAndCleanCamera callded, calling cleanUpConnAndTunnel on camera");
                // Shared flag among the three completion paths below, so the close is finished
                // only once even if the tunnel answers after the timeout has already fired.
                final CallbackCalled isCallbackCalled = new CallbackCalled();
                final long timeCreatedForTimeOutCheck = activeCameraObject.timeCreated;
                VueCallback<VueResponse> closeStreamCompletion = new VueCallback<VueResponse>() {
                    @Override
                    protected void onSuccessAction(VueResponse result) {

                        if (!isCallbackCalled.callbackCalled) {
                            isCallbackCalled.callbackCalled = true;

                            // need to check here of the time created is same, so lets be cool or stop connection here
                            ActiveCameraObject currentObjectOnSuccess = getActiveCameraObjectForCamera(cameraId);
                            if (currentObjectOnSuccess != null) {
                                // timeCreated acts as a generation stamp. If the camera was
                                // removed and reopened since this close began, the new object has
                                // a different timestamp and this stale completion is ignored.
                                if (currentObjectOnSuccess.timeCreated == timeCreatedForTimeOutCheck) {
                                    // we are good here, lets proceed
                                    Log.i(TAG, "closeAndCleanCamera clean success");
                                    onFinishedCameraCloseAction(activeCameraObject);
                                    // With no completion callback the close came from a reopen
                                    // request, and the listener is told the old stream failed
                                    // before onFinishedCameraCloseAction reconnects.
                                    if (onCompleteCallback != null) {
                                        onCompleteCallback.onSuccess(null);
                                    } else {
                                        if (activeCameraObject.listener != null)
                                            activeCameraObject.listener.onCameraFailed(activeCameraObject.cameraId);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    protected void onFailedAction(VueErrorResponse errorResponse) {
                        if (!isCallbackCalled.callbackCalled) {
                            isCallbackCalled.callbackCalled = true;

                            ActiveCameraObject currentObjectOnFailure = getActiveCameraObjectForCamera(cameraId);
                            if (currentObjectOnFailure != null) {
                                if (currentObjectOnFailure.timeCreated == timeCreatedForTimeOutCheck) {
                                    // we are good here, lets procee
                                    Log.i(TAG, "closeAndCleanCamera clean failed");
                                    onFinishedCameraCloseAction(activeCameraObject);
                                    if (onCompleteCallback != null) {
                                        // A failed cleanup is reported as TimedOut, the same as a
                                        // real timeout.
                                        onCompleteCallback.onFailure(new VueErrorResponse(VueSDKConstants.VueErrorType.TimedOut));
                                    } else {
                                        if (activeCameraObject.listener != null)
                                            activeCameraObject.listener.onCameraFailed(activeCameraObject.cameraId);
                                    }
                                }
                            }
                        }
                    }
                };
                activeCameraObject.p2PCamera.cleanUpConnAndTunnel(closeStreamCompletion);
                // Fallback: if cleanUpConnAndTunnel never answers within CAMERA_SHUT_DOWN_TIMEOUT
                // (3000 ms), treat the close as timed out so the camera does not stay in the list
                // forever.
                VueThreadUtil.executeOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCallbackCalled.callbackCalled) {
                            isCallbackCalled.callbackCalled = true;
                            // now confirm we are in good shape, time created is same
                            ActiveCameraObject currentObject = getActiveCameraObjectForCamera(cameraId);
                            if (currentObject != null) {
                                if (currentObject.timeCreated == timeCreatedForTimeOutCheck) {
                                    // we are good here, lets procee
                                    Log.i(TAG, "closeAndCleanCamera clean Timed Out");
                                    onFinishedCameraCloseAction(activeCameraObject);
                                    if (onCompleteCallback != null) {
                                        onCompleteCallback.onFailure(new VueErrorResponse(VueSDKConstants.VueErrorType.TimedOut));
                                    } else {
                                        if (activeCameraObject.listener != null)
                                            activeCameraObject.listener.onCameraFailed(activeCameraObject.cameraId);
                                    }
                                }
                            }
                        }

                    }
                }, CAMERA_SHUT_DOWN_TIMEOUT);
            } else {
                // Camera is still connecting, so it cannot be closed yet. Abort the attempt and
                // park the callback; the connect callbacks see ACTION_ON_CONNECT_DISCONNECT and
                // finish the close.
                activeCameraObject.p2PCamera.stopConnecting();
                // A callback parked earlier is kept, and both callers are notified.
                final VueCallback<VueResponse> earlierCallback = activeCameraObject.onDisconnectedCallback;
                activeCameraObject.onDisconnectedCallback = earlierCallback == null ? onCompleteCallback
                        : onCompleteCallback == null ? earlierCallback : new VueCallback<VueResponse>() {
                            @Override
                            protected void onSuccessAction(VueResponse result) {
                                earlierCallback.onSuccess(result);
                                onCompleteCallback.onSuccess(result);
                            }

                            @Override
                            protected void onFailedAction(VueErrorResponse errorResponse) {
                                earlierCallback.onFailure(errorResponse);
                                onCompleteCallback.onFailure(errorResponse);
                            }
                        };
                Log.i(TAG, "close camera,  camera already busy");
            }
        } else {
            // Nothing to close counts as success.
            if (onCompleteCallback != null)
                onCompleteCallback.onSuccess(null);
        }
    }

    /**
     * Closes all the cameras currently active
     *
     * @param callback callback once complete
     */
    public void closeAllCamerasWithCallback(final VueCallback<VueResponse> callback) {

        // Reads the count without the lock; the copy below takes it and sizes the tracking array.
        int cameraCount = 0;
        if (mActiveCameraList != null)
            cameraCount = mActiveCameraList.size();
        // Zero cameras completes immediately and synchronously.
        if (cameraCount == 0) {
            callback.onSuccess(null);
        } else {

            // copy the current list of cameras
            ArrayList<ActiveCameraObject> activeCameraCopy = new ArrayList<>();
            synchronized (mActiveCameraListLock) {
                activeCameraCopy.addAll(mActiveCameraList);
            }

            // the array to keep a track of responses
            final boolean[] callbackReceived = new boolean[activeCameraCopy.size()];

            // async, destroy and clear all cameras
            for (int i = 0; i < activeCameraCopy.size(); i++) {
                ActiveCameraObject activeCameraObject = activeCameraCopy.get(i);

                activeCameraObject.actionOnConnect = ACTION_ON_CONNECT_DISCONNECT;
                activeCameraObject.actionOnClosed = ACTION_ON_CLOSE_REMOVE;

                final int cameraIndex = i;
                closeAndCleanCamera(activeCameraObject.cameraId, new VueCallback<VueResponse>() {
                    @Override
                    protected void onSuccessAction(VueResponse result) {
                        callbackReceived[cameraIndex] = true;
                        boolean isDone = true;
                        for (int j = 0; j < callbackReceived.length; j++) {
                            isDone = callbackReceived[j];
                            if (!isDone)
                                break;
                        }

                        // we are done
                        if (isDone)
                            callback.onSuccess(null);
                    }

                    @Override
                    protected void onFailedAction(VueErrorResponse errorResponse) {
                        callbackReceived[cameraIndex] = true;
                        boolean isDone = true;
                        for (int j = 0; j < callbackReceived.length; j++) {
                            isDone = callbackReceived[j];
                            if (!isDone)
                                break;
                        }

                        // we are done
                        if (isDone)
                            callback.onSuccess(null);
                    }
                });
            }
        }
    }

    /**
     * Called on completion of the camera close request
     *
     * @param cameraObject camera object
     */
    private void onFinishedCameraCloseAction(ActiveCameraObject cameraObject) {

        if (DEBUG)
            Log.i(TAG, "onFinishedCameraCloseAction called");

        // first remove the object from the list
        removeCameraFromList(cameraObject.cameraId);

        // check if the camera needs to be restarted
        if (cameraObject.actionOnClosed == ACTION_ON_CLOSE_RECONNECT) {
            if (DEBUG)
                Log.i(TAG, "onFinishedCameraCloseAction calling restart");

            // Reopening creates a fresh ActiveCameraObject with a new timeCreated, which
            // invalidates any pending completions for the old one.
            openTunnelForCamera(cameraObject.cameraId, cameraObject.listener);
        } else {
            if (DEBUG)
                Log.i(TAG, "onFinishedCameraCloseAction restartOnClose is false");
        }
    }

    /**
     * Mutable holder so anonymous callbacks and the timeout runnable can share the once-only flag.
     */
    public class CallbackCalled {
        public boolean callbackCalled = false;
    }

    /**
     * Inner class to store camera related objects
     */
    public class ActiveCameraObject {

        public String cameraId;
        public P2PCamera p2PCamera;
        public CameraHelperListener listener;
        /**
         * -1 marks an object that was never opened. openTunnelForCamera sets the creation time in
         * ms, and this is compared as a generation stamp.
         */
        public long timeCreated = -1;
        public boolean busy = false;
        /**
         * Holds ACTION_ON_CLOSE_*: remove the camera, or reopen it after the close finishes.
         */
        public int actionOnClosed = ACTION_ON_CLOSE_REMOVE;
        /**
         * A close callback parked while the camera was busy, delivered once the connect attempt
         * ends.
         */
        public VueCallback<VueResponse> onDisconnectedCallback;
        /**
         * Holds ACTION_ON_CONNECT_*: whether a finished connect goes on to stream or tears down.
         */
        public int actionOnConnect = ACTION_ON_CONNECT_STREAM;
    }

    /**
     * Interface for the camera live stream listener
     */
    public interface CameraHelperListener {

        void onOpenStreamSuccess(P2PCamera p2PCamera);

        void onCameraFailed(String cameraId);

        void onCameraQualityReport(P2PCamera camera, int jitter, int packetsLost, float packetsLostFraction, boolean isVideo);
    }

    /**
     * Inner class to receive the live stream quality updates for the camera
     * and forward them to the camera's listener
     */
    private class P2PCameraLiveStreamQualityListener implements  P2PLiveStreamQualityListener {

        // camera
        private ActiveCameraObject mActiveCameraObject;

        /**
         * Constructor
         * @param activeCameraObject camera object
         */
        P2PCameraLiveStreamQualityListener(ActiveCameraObject activeCameraObject) {
            mActiveCameraObject = activeCameraObject;
        }

        @Override
        public void onQualityUpdate(P2PCamera camera, int jitter, int packetsLost, float packetsLostFraction, boolean isVideo) {
            // Forwards quality reports only while a listener is attached.
            if (mActiveCameraObject!= null)
                if (mActiveCameraObject.listener != null)
                    mActiveCameraObject.listener.onCameraQualityReport(camera, jitter, packetsLost, packetsLostFraction, isVideo);
        }
    }
}
