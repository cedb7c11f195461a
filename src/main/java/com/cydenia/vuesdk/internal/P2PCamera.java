/*
 * Manages one camera's peer-to-peer session through the native P2PClient calls, keeping the native
 * tunnel and connection handles as long values where 0 means none. A first connectToCamera call
 * builds and starts a tunnel on a background P2PTask. A later call, or openLiveStream, opens an
 * RTSP port-forward connection over that tunnel so that getLiveStreamUrl can expose it on a
 * loopback port. setLiveStreamingFormat sends a JSON request over the tunnel and waits on a
 * semaphore that onTunnelAux releases when the camera confirms the change. disconnect closes the
 * connection before the tunnel, and the native listener callbacks feed connection errors and RTCP
 * statistics back into this object.
 */
package com.cydenia.vuesdk.internal;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.cydenia.vuesdk.VueSDKConstants.VueErrorType;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.internal.P2PClientConstants.P2PErrResult;
import com.cydenia.vuesdk.internal.callbacks.P2PLiveStreamQualityListener;
import com.cydenia.vuesdk.model.TunnelAuxMessage;
import com.cydenia.vuesdk.model.TunnelData;
import com.cydenia.vuesdk.model.VueCamera;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;
import com.cydenia.vuesdk.util.VueThreadUtil;

import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The class P2P camera.
 */
public class P2PCamera implements TunnelCallbackClass.Listener, ConnCallbackClass.Listener, RtcpCallbackClass.Listener {
    private final static String TAG = P2PCamera.class.getSimpleName();

    /**
     * Passed as the TLS argument of p2pTunnelInit; only the disabled value is used here.
     */
    private final static int TLS_DISABLED = 0;
    private final static int TLS_ENABLED = 1;

    /**
     * Passed unchanged as the iceTimeout argument of p2pTunnelInit.
     */
    private final static int ICE_TIMEOUT = 30000;
    private static final float NETWORK_PACKET_LOSS_ALPHA = 0.2f;

    /**
     * Gates only the per-packet log lines in sendAudioPacket.
     */
    private static boolean DEBUG = true;

    /**
     * Shared by all cameras in the process and pre-incremented before each live stream, so the
     * first stream binds 5001, the next 5002, and so on.
     */
    private static int sLocalPort = 5000;

    /**
     * Shared by all cameras and incremented after every p2pTunnelInit call, including failed ones,
     * so each init call receives a distinct id.
     */
    static int sTunnelId = 1;

    /**
     * The loopback port chosen for this camera's stream, kept so getLiveStreamUrl can build the
     * URL after sLocalPort has moved on.
     */
    int mLocalPort;

    long mTunnelConnectTime;
    long mLiveStreamConnectTime;

    VueCamera mCameraDetails;
    /**
     * Native tunnel handle; 0 means no tunnel, and isTunnelOpen, sendAudioPacket and closeTunnel
     * all test this value.
     */
    long mTunnelContextRef;
    /**
     * Native RTSP connection handle on top of the tunnel; 0 means no live stream is open.
     */
    long mLiveStreamConnRef;

    String mStunServer;
    String mTurnServer;
    String mTurnUser;
    String mTurnPass;
    String mUUID;
    TunnelData mTunnelData;
    String mConnectionDescription;

    VueCallback<VueResponse> mSessionResponseCallback;

    P2PLiveStreamQualityListener mLiveStreamQualityListener;

    TunnelCallbackClass mTunnelCallbackClass;
    ConnCallbackClass mConnCallbackClass;
    RtcpCallbackClass mRtcpCallbackClass;


    //When set to true, the tunnel is forced to use a relay connection.
    boolean mUseForceRelay = false;

    /**
     * Fair single-permit gate so that only one setLiveStreamingFormat request runs at a time; it
     * is released when the request finishes or times out.
     */
    Semaphore mOneAtATimeSemaphore;
    /**
     * Recreated for each format request and held at zero permits while the worker waits;
     * onTunnelAux supplies the permit that ends the wait.
     */
    Semaphore mUpdateQualitySemaphore;

    /**
     * Instantiates a new P 2 P camera.
     *
     * @param camera the camera details
     */
    public P2PCamera(VueCamera camera) {
        // Both native handles start at 0, so the first connectToCamera takes the tunnel-creation
        // path.
        this.mCameraDetails = camera;
        this.mTunnelContextRef = 0;
        this.mLiveStreamConnRef = 0;
        this.mUseForceRelay = false;
        mOneAtATimeSemaphore = new Semaphore(1, true);
    }

    /**
     * get VueCamera data.
     *
     * @return CameraDetails
     */
    public VueCamera getCameraDetails() {
        return mCameraDetails;
    }

    /**
     * Connect to camera.
     *
     * @param responseCallback the response callback
     */
    public void connectToCamera(final VueCallback<VueResponse> responseCallback, P2PLiveStreamQualityListener qualityListener) {
        // Stored on the field so that the else branch, and openLiveStream's failure paths, report
        // to this caller.
        mSessionResponseCallback = responseCallback;
        // A tunnel is built only when no handle and no tunnel data are held; otherwise the
        // existing tunnel is reused and this call opens the live stream instead.
        if (mTunnelContextRef == 0 && mTunnelData == null) {
            mTunnelCallbackClass = new TunnelCallbackClass(this);

            P2PTask connectToTunnelTask = new P2PTask() {
                @Override
                protected P2PClientConstants.P2PErrResult doTask() {
                    Log.i(TAG, "Connect To Tunnel Thread Id:" + Process.myTid());

                    // Reads the STUN and TURN settings from the shared P2PClient; each substring
                    // spans the full length, so the value is unchanged.
                    mStunServer = P2PClient.sharedInstance().getStunServer().substring(0, P2PClient.sharedInstance().getStunServer().length());
                    mTurnServer = P2PClient.sharedInstance().getTurnServer().substring(0, P2PClient.sharedInstance().getTurnServer().length());
                    mTurnUser = P2PClient.sharedInstance().getTurnUser().substring(0, P2PClient.sharedInstance().getTurnUser().length());
                    mTurnPass = P2PClient.sharedInstance().getTurnPass().substring(0, P2PClient.sharedInstance().getTurnPass().length());
                    mUUID = P2PClient.sharedInstance().getUUID();

                    Log.i(TAG,
                            "Calling p2pTunnelInit with: p2pContextRef="
                                    + P2PClient.sharedInstance().getP2PContextRef() + "  mUUID=" + mUUID + "  serialNumber="
                                    + mCameraDetails.identifier + "  TLS=" + TLS_DISABLED + "  tunnelId=" + sTunnelId + "  iceTimeout="
                                    + ICE_TIMEOUT);
                    Log.i(TAG, "Calling p2pTunnelInit with: StunServer=" + mStunServer + "  TurnServer=" + mTurnServer
                            + "  TurnUser=" + mTurnUser);

                    // Both a STUN and a TURN server are required; if either is empty, no native
                    // call is made and the caller gets a plain "Tunnel Error".
                    if (!TextUtils.isEmpty(mStunServer) && !TextUtils.isEmpty(mTurnServer)) {
                        // mUseForceRelay is passed to the native call as 1 or 0.
                        mTunnelContextRef = P2PClient.p2pTunnelInit(P2PClient.sharedInstance().getP2PContextRef(), mUUID, mCameraDetails.identifier, mTunnelCallbackClass,
                                TLS_DISABLED, sTunnelId, ICE_TIMEOUT, mStunServer, mTurnServer, mTurnUser, mTurnPass, mUseForceRelay ? 1 : 0, null);
                        sTunnelId++;
                        // A zero handle means init failed; the stored callback is cleared so a
                        // later call does not report to this caller.
                        if (mTunnelContextRef == 0) {
                            mSessionResponseCallback = null;
                            responseCallback.onFailure(new VueErrorResponse(VueErrorType.Other, "Tunnel Initialization Error"));
                            return P2PErrResult.Error;
                        } else {
                            Log.i(TAG, "Tunnel Start Thread Id:" + Process.myTid());
                            // The tunnel must be started after init; a non-Ok code is mapped back
                            // to its P2PErrResult and returned.
                            int result = P2PClient.p2pTunnelStart(mTunnelContextRef);

                            if (result != P2PClientConstants.P2PErrResult.Ok.getValue()) {
                                mSessionResponseCallback = null;
                                responseCallback.onFailure(new VueErrorResponse(VueErrorType.Other, "Tunnel Start Error"));
                                return P2PClientConstants.P2PErrResult.valueOf(result);
                            } else {
                                mTunnelConnectTime = new Date().getTime();
                                // Success here means only that the tunnel has started; the live
                                // stream is opened by a second connectToCamera call or by
                                // openLiveStream.
                                responseCallback.onSuccess(null);
                                return P2PClientConstants.P2PErrResult.Ok;
                            }
                        }
                    } else {
                        responseCallback.onFailure(new VueErrorResponse(VueErrorType.Other, "Tunnel Error"));
                        return P2PClientConstants.P2PErrResult.Error;
                    }
                }
            };
            // Results are delivered from inside doTask through responseCallback.
            connectToTunnelTask.mUseCallback = false;
            connectToTunnelTask.execute();
        } else {
            openLiveStream(mSessionResponseCallback, qualityListener);
        }
    }

    public void openLiveStream(final VueCallback<VueResponse> responseCallback, P2PLiveStreamQualityListener qualityListener) {
        mSessionResponseCallback = responseCallback;

        // A second open while a connection exists skips the native work and reports success at
        // once.
        if (mLiveStreamConnRef == 0) {
            mConnCallbackClass = new ConnCallbackClass(this);
            mRtcpCallbackClass = new RtcpCallbackClass(this);
            // Stored only when a new connection is made; onRtcpStatisticsUpdate reads it, and
            // closeLiveStream clears it.
            mLiveStreamQualityListener = qualityListener;

            P2PTask connectLiveStreamTask = new P2PTask() {
                @Override
                protected P2PClientConstants.P2PErrResult doTask() {
                    Log.i(TAG, "Connect To Live Stream Thread Id:" + Process.myTid());

                    sLocalPort++;
                    mLocalPort = sLocalPort;
                    Log.i(TAG, "Calling p2pConnInit with local port: " + sLocalPort + " and parent Tunnel Ref=" + mTunnelContextRef);
                    // The connection forwards the chosen loopback port to port 554, the standard
                    // RTSP port, through the tunnel handle, so the tunnel must already be open.
                    mLiveStreamConnRef = P2PClient.p2pConnInit(mTunnelContextRef, P2PClientConstants.P2P_RTSP, sLocalPort, 554, mConnCallbackClass, mRtcpCallbackClass);

                    Log.i(TAG, "Finished Calling p2pConnInit,  got mLiveStreamConnRef: " + mLiveStreamConnRef);

                    if (mLiveStreamConnRef == 0) {
                        // Failure is reported through the stored field, which holds the same
                        // callback unless another call has replaced it since.
                        mSessionResponseCallback.onFailure(new VueErrorResponse(VueErrorType.Other, "Failed to initialize connection"));
                        return P2PErrResult.Error;
                    } else {
                        Log.i(TAG, "Conn Connect Thread Id:" + Process.myTid());

                        String result = P2PClient.p2pConnConnect((mLiveStreamConnRef));
                        Log.i(TAG, "Finished Calling p2pConnConnect,  got result: " + result);

                        // A null description means the connect failed; both the connection and the
                        // tunnel are torn down so that the next connectToCamera starts from a
                        // fresh tunnel.
                        if (result == null) {
                            closeLiveStream(null);
                            closeTunnel(null);
                            mSessionResponseCallback.onFailure(new VueErrorResponse(VueErrorType.Other, "Failed to connect to camera"));
                            return P2PErrResult.Error;
                        } else {
                            // The returned description is kept for getConnectionDescription and is
                            // cleared again by closeTunnel.
                            mConnectionDescription = result;
                            mLiveStreamConnectTime = new Date().getTime();
                            responseCallback.onSuccess(null);
                            return P2PErrResult.Ok;
                        }
                    }
                }
            };
            connectLiveStreamTask.mUseCallback = false;
            connectLiveStreamTask.execute();
        } else {
            mSessionResponseCallback.onSuccess(null);
            // The stored callback is cleared after this immediate success so that it is not
            // reused.
            mSessionResponseCallback = null;
        }
    }


    /**
     * Disconnect.
     *
     * @param responseCallback             the response callback
     */
    public void disconnect(final VueCallback<VueResponse> responseCallback) {
        // Runs on a P2PTask so that the native cleanup calls stay off the caller's thread.
        P2PTask disconnectTask = new P2PTask() {
            @Override
            protected P2PClientConstants.P2PErrResult doTask() {
                // The connection is closed before the tunnel because it was created on the tunnel
                // handle.
                closeLiveStream(new VueCallback<VueResponse>() {
                    @Override
                    protected void onSuccessAction(VueResponse result) { }

                    @Override
                    protected void onFailedAction(VueErrorResponse errorResponse) {
                        Log.e(TAG, "closeConnectionError: " + errorResponse.errorMessage);
                    }
                });
                closeTunnel(new VueCallback<VueResponse>() {
                    @Override
                    protected void onSuccessAction(VueResponse result) { }

                    @Override
                    protected void onFailedAction(VueErrorResponse errorResponse) {
                        Log.e(TAG, "closeTunnelError: " + errorResponse.errorMessage);
                    }
                });

                // The caller always gets success; close problems are only logged by the inner
                // callbacks.
                responseCallback.onSuccess(null);
                return P2PErrResult.Ok;
            }
        };

        disconnectTask.execute();
    }

    /**
     * Send audio packet.
     *
     * @param audioPacket   the audios packet
     * @param packetSize    the size of the audio packet
     */
    public void sendAudioPacket(final byte[] audioPacket, final int packetSize) {
        // Checked before scheduling and again inside the task, because the tunnel can be closed
        // between the two checks; a packet is then dropped and only logged.
        if (mTunnelContextRef != 0) {
            P2PTask sendAudioTask = new P2PTask() {
                protected P2PErrResult doTask() {
                    if (DEBUG) {
                        Log.i(TAG, "Send audio task running on thread Id:" + Process.myTid());
                    }

                    if (mTunnelContextRef != 0) {
                        int result = P2PClient.p2pTunnelSendAudio(mTunnelContextRef, audioPacket, packetSize);
                        if (DEBUG) {
                            Log.i(TAG, "SentAUDIO,  result=" + (result == 0 ? "OK" : result));
                        }
                    } else {
                        if (DEBUG) {
                            Log.e(TAG, "In send audio task Tunnel Closed");
                        }
                    }
                    // Returns Ok whatever the native send returned; that result is only logged.
                    return P2PErrResult.Ok;
                }
            };
            sendAudioTask.execute();
        }
    }

    /**
     * Close tunnel.
     *
     * @param responseCallback             the response callback
     */
    private void closeTunnel(VueCallback<VueResponse> responseCallback) {
        // Idempotent: with no tunnel it reports success without any native call.
        if (mTunnelContextRef != 0) {
            P2PClient.p2pTunnelCleanUp(mTunnelContextRef);
            mConnectionDescription = null;
            // Resetting the handle makes isTunnelOpen false and lets the next connectToCamera
            // build a new tunnel.
            mTunnelContextRef = 0;
            mTunnelData = null;
            if (responseCallback != null) {
                responseCallback.onSuccess(null);
            }
        } else {
            if (responseCallback != null) {
                responseCallback.onSuccess(null);
            }
        }
    }

    /**
     * Close live stream.
     *
     * @param responseCallback             the response callback
     */
    private void closeLiveStream(VueCallback<VueResponse> responseCallback) {
        // Cleared first, so RTCP updates that are already queued for the main thread see null and
        // are dropped.
        mLiveStreamQualityListener = null;
        if (mLiveStreamConnRef != 0) {
            P2PClient.p2pConnCleanup(mLiveStreamConnRef);
            mLiveStreamConnRef = 0;
            if (responseCallback != null) {
                responseCallback.onSuccess(null);
            }
        } else {
            if (responseCallback != null) {
                responseCallback.onSuccess(null);
            }
        }
    }

    /**
     * Set the live stream quality and encoding parameters
     *
     * @param width the video width desired
     * @param height the video height desired
     * @param bitrate the desired video bitrate in bits per second
     * @param framerate the desired video framerate in frames per second
     * @param responseCallback the response callback
     */
    public void setLiveStreamingFormat(final int width, final int height, final int bitrate, final int framerate, final VueCallback<VueResponse> responseCallback) {
        // Every failure below is posted to the main thread, so the callback never runs on the
        // calling thread.
        if (!isTunnelOpen()) {
            VueThreadUtil.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    responseCallback.onFailure(new VueErrorResponse(VueErrorType.Other, "Connection not open"));
                }
            });
        } else {
            // The permit check gives a specific "in progress" message; the tryAcquire that follows
            // still covers a second caller that slips in between check and acquire.
            if (mOneAtATimeSemaphore.availablePermits() == 0) {
                VueThreadUtil.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        responseCallback.onFailure(new VueErrorResponse(VueErrorType.Other, "Set stream format operation already in progress"));
                    }
                });
            } else {
                boolean success = mOneAtATimeSemaphore.tryAcquire();

                if (!success) {
                    VueThreadUtil.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            responseCallback.onFailure(new VueErrorResponse(VueErrorType.Other, "Set stream format operation error acquiring semaphore"));
                        }
                    });
                } else {
                    // For example, 1280x720 at 1000000 bps and 15 fps produces { "id" :
                    // "live_stream_format", "data" : { "bitrate" : 1000000, "width" : 1280,
                    // "height" : 720, "fps" : 15 } }.
                    final String jsonString = "{ \"id\" : \"live_stream_format\", \"data\" : { " +
                            "\"bitrate\" : " + bitrate + ", " +
                            "\"width\" : " + width + ", " +
                            "\"height\" : " + height + ", " +
                            "\"fps\" : " + framerate +
                            " } }";

                    // A fresh semaphore that is acquired at once is left with zero permits, so the
                    // worker's timed acquire blocks until onTunnelAux releases it.
                    mUpdateQualitySemaphore = new Semaphore(1, true);
                    success = mUpdateQualitySemaphore.tryAcquire();
                    if (!success) {
                        VueThreadUtil.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                responseCallback.onFailure(new VueErrorResponse(VueErrorType.Other, "Error acquiring update quality semaphore"));
                            }
                        });
                    } else {
                        P2PTask updateStreamQualityTask = new P2PTask() {
                            @Override
                            protected P2PErrResult doTask() {
                                Log.i(TAG, "Update Stream Quality Thread Id:" + Process.myTid());
                                // The send result is only used for the task's return value; the
                                // caller's callback depends on the confirmation wait alone.
                                int result = P2PClient.p2pTunnelSend(mTunnelContextRef, jsonString);

                                try {
                                    // released by onTunnelAux when the camera confirms the new mode
                                    boolean success = mUpdateQualitySemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);

                                    if (!success) {
                                        // A timeout is turned into InterruptedException so that it
                                        // shares the cleanup path with a real interrupt.
                                        throw new InterruptedException();
                                    }

                                    // The permit is handed back and the field cleared so that a
                                    // late confirmation finds null and is ignored.
                                    mUpdateQualitySemaphore.release();
                                    mUpdateQualitySemaphore = null;
                                } catch (InterruptedException e) {
                                    VueThreadUtil.executeOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            responseCallback.onFailure(new VueErrorResponse(VueErrorType.Other, "Timed out waiting for quality update confirmation"));
                                        }
                                    });
                                    // Both semaphores are released on timeout; without releasing
                                    // mOneAtATimeSemaphore every later format request would fail
                                    // as already in progress.
                                    mUpdateQualitySemaphore.release();
                                    mUpdateQualitySemaphore = null;
                                    mOneAtATimeSemaphore.release();
                                    return P2PErrResult.Timeout;
                                }

                                VueThreadUtil.executeOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        responseCallback.onSuccess(null);
                                    }
                                });
                                // Releasing here admits the next format request after success is
                                // posted.
                                mOneAtATimeSemaphore.release();
                                return result == 0 ? P2PErrResult.Ok : P2PErrResult.Error;
                            }
                        };
                        updateStreamQualityTask.execute();
                    }
                }
            }
        }
    }

    /**
     * Gets the connection description
     *
     * @return description of the connection
     *
     */
    public String getConnectionDescription() {
        return mConnectionDescription;
    }




    /**
     * Interrupts a tunnel that is still connecting; the handle is not cleared, so disconnect is
     * still needed to free it.
     */
    public void stopConnecting() {
        if (mTunnelContextRef != 0) {
            P2PClient.p2pTunnelInterrupt(mTunnelContextRef);
        }
    }

    public void cleanUpConnAndTunnel(VueCallback<VueResponse> responseCallback) {
        disconnect(responseCallback);
    }

    public boolean isTunnelOpen() {
        return mTunnelContextRef != 0;
    }

    public String getLiveStreamUrl() {
        return mLiveStreamConnRef != 0 ? "rtsp://127.0.0.1:" + mLocalPort + "/stream2" : "";
    }

    // p2p listener

    /**
     * Called when a tunnel error occurs
     *
     * @param error a generic error body
     */
    @Override
    public void onTunnelError(Object error) {
        // not doing anything
    }

    /**
     * Called when auxillary data is received
     *
     * @param auxType the type of auxillary data received
     * @param auxDataString the string of the received data
     */
    @Override
    public void onTunnelAux(int auxType, String auxDataString) {
        Log.i(TAG,"onTunnelAux called");
        // Null or empty aux data is ignored; anything else is parsed as JSON into
        // TunnelAuxMessage.
        if (auxDataString != null && auxDataString.length() > 0) {
            Gson gson = new Gson();
            TunnelAuxMessage msg = gson.fromJson(auxDataString, TunnelAuxMessage.class);
            // Only a "live_stream_mode" message is used, as confirmation of a format request.
            if (msg.id.equals("live_stream_mode")) {
                // Releases only while a worker is waiting at zero permits, so a duplicate
                // confirmation cannot push the count above one.
                if (mUpdateQualitySemaphore != null &&  mUpdateQualitySemaphore.availablePermits() == 0) mUpdateQualitySemaphore.release();
            }
        }
    }

    // conn listener

    @Override
    public void onConnError(Object obj) {
        // Native port-forward error handler; it chooses between full camera cleanup and closing
        // only the tunnel.
        Log.e(TAG, "(LIVE_FLOW) PortForwardError, Cleaning up the connection and tunnel for cameraId:" + mCameraDetails.identifier);
        // If the helper still tracks this camera as active, the helper does the whole cleanup;
        // otherwise only this tunnel is closed.
        if (P2PCameraHelper.sharedInstance().isCameraActive(mCameraDetails.identifier)){
            Log.i(TAG, "(LIVE_FLOW) PortForwardError, closeAndCleanCamera");
            P2PCameraHelper.sharedInstance().closeAndCleanCamera(mCameraDetails.identifier, null);
        }
        else {
            Log.i(TAG, "(LIVE_FLOW) PortForwardError, Close tunnel");
            closeTunnel(null);
        }
    }

    @Override
    public void onRtcpStatisticsUpdate(String type, final int jitter, final int packetsLost, int fractionLost, final int isVideo) {
        // RTCP reports fraction lost as an 8-bit fixed-point value over 256, so 64 becomes 0.25
        // and 255 becomes about 0.996.
        final float fraction = ((float)fractionLost/256.0f);
        // Posted to the main thread; the listener is read when the runnable runs, so an update
        // that arrives after closeLiveStream is dropped.
        VueThreadUtil.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mLiveStreamQualityListener != null) {
                    // Any non-zero isVideo is reported as video and 0 as audio.
                    mLiveStreamQualityListener.onQualityUpdate(P2PCamera.this, jitter, packetsLost, fraction, (isVideo != 0) ? true : false);
                }
            }
        });

    }
}
