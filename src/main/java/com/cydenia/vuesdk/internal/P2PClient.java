/*
 * Wraps a native peer-to-peer library behind a process-wide singleton. initialize creates the
 * singleton, and initWithHostWebsocket stores the connection settings. connect opens a native
 * context on a background P2PTask and starts native messaging; disconnect breaks, stops and frees
 * that context. Incoming messages arrive through MessageCallbackClass into onMessageReceived,
 * which matches each message's sequence against registered response callbacks, converts the raw
 * JSON with Gson into that callback's response class and removes the entry. A disconnect requested
 * while responses are pending is parked until the last pending callback is consumed, and a static
 * helper groups media availability items into video segments.
 */
package com.cydenia.vuesdk.internal;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.cydenia.vuesdk.VueSDKConstants;
import com.cydenia.vuesdk.internal.P2PClientConstants.P2PErrResult;
import com.cydenia.vuesdk.internal.callbacks.P2PClientMessageCallback;
import com.cydenia.vuesdk.internal.callbacks.P2PMessageReceivedCallback;
import com.cydenia.vuesdk.internal.callbacks.P2PResponseCallback;
import com.cydenia.vuesdk.model.BaseMessage;
import com.cydenia.vuesdk.model.VueMediaVideoAvailItem;
import com.cydenia.vuesdk.model.VueVideoSegment;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.util.P2PSslCertificateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class P2PClient implements P2PClientMessageCallback {

    private static final String TAG = P2PClient.class.getSimpleName();
    private static final boolean DEBUG = true;
    private static final int MESSAGE_RESPONSE_TIMEOUT = 30000;
    private static final int SORT_ORDER_ASCENDING = -1;
    private static final int SORT_ORDER_DESCENDING = 1;

    private static final String TIMEOUT_ERROR_VALUE = "timeout";


    static {
        // Loads the JNI library when the class is first initialized; every native method below
        // depends on it, and a missing library fails with UnsatisfiedLinkError.
        System.loadLibrary("p2pjniwrapper");
    }

    /**
     * Set by initialize and replaced each time initialize runs.
     */
    private static P2PClient sP2PClient;
    private String mHost;
    private String mAccessToken;

    private int mPort;
    private String mOrigin;
    /**
     * Native context handle returned by p2pInitWebsocket; 0 means no context, which is the value
     * after initWithHostWebsocket and after disconnect.
     */
    private long mP2PContextRef;
    private String mSslPath;
    private boolean mConnected;
    private String mVHost;
    /**
     * Random UUID generated once per P2PClient instance.
     */
    private String mUUID;

    private String mStunServer;
    private String mTurnServer;
    private String mTurnUser;
    private String mTurnPass;


    private Context mContext;
    private Gson mGson;

    /**
     * Built with this client as its P2PClientMessageCallback and passed to p2pMessagesStart as
     * both the message and the error callback.
     */
    MessageCallbackClass mMessageCallbackClass;

    /**
     * Guards removal from mResponseCallbacksForMessages in removeMessageResponseCallback.
     */
    final Object mResponseCallbacksForMessagesLock = new Object();
    /**
     * Set only after connect gets a non-zero native context; onFailed reports to it.
     */
    P2PResponseCallback mDisconnectCallback;
    /**
     * Pending response callbacks keyed by message sequence number; onMessageReceived consumes
     * entries, and disconnect waits for this map to be empty.
     */
    HashMap<Integer, P2PMessageReceivedCallback> mResponseCallbacksForMessages;
    /**
     * Disconnect task parked by disconnect while responses are pending; onMessageReceived clears
     * and runs it once the map empties, and the disconnect task also clears it.
     */
    P2PTask mOnMessagesCompleteTask;

    private InternalMessageListener mInternalMessageListener;


    // This private constructor will force users to use the sharedInstance() method below
    private P2PClient(Context context) {
        mContext = context;
        mResponseCallbacksForMessages = new HashMap<Integer, P2PMessageReceivedCallback>();
        mGson = new Gson();
        mMessageCallbackClass = new MessageCallbackClass(mContext, this);
        // The UUID is fixed for the lifetime of this instance, so a new initialize call yields a
        // new one.
        mUUID = UUID.randomUUID().toString();

        //Defaults
        mStunServer = P2PClientConstants.STUN_SERVER_DNS;
        // In the shown code these STUN and TURN values are only read back through the getters
        // below.
        mTurnServer = P2PClientConstants.TURN_SERVER_DNS;
        mTurnUser = "test";
        mTurnPass = "TURN_PASSWORD_PLACEHOLDER";

        // Prepares the certificate helper whose folder connect later reads through
        // P2PSslCertificateUtil.sharedInstance().
        P2PSslCertificateUtil.initialize(context);

    }

    public static void initialize(Context context) {
        // Each call builds a new instance with a new UUID and an empty pending-callback map,
        // discarding the previous one.
        sP2PClient = new P2PClient(context);
    }

    public static P2PClient sharedInstance() {
        // Throws RuntimeException instead of returning null when initialize has not run.
        if (sP2PClient == null) {
            throw new RuntimeException("P2PClient must be initialized in the Application class before use");
        }
        return sP2PClient;
    }


    //--------------
    // Init and Connect Functions
    //--------------

    public void initWithHostWebsocket(String host, int port, String origin, String accessToken) {
        // Stores the settings that connect passes to p2pInitWebsocket, so this must run before
        // connect; it also resets the handle and the connected flag.
        mHost = host;
        mPort = port;
        mOrigin = origin;
        mAccessToken = accessToken;
        mP2PContextRef = 0;
        mConnected = false;
    }

    public String getUUID() {
        return mUUID;
    }

    public long getP2PContextRef() {
        return mP2PContextRef;
    }

    public String getStunServer() {
        return mStunServer;
    }

    public String getTurnServer() {
        return mTurnServer;
    }

    public String getTurnUser() {
        return mTurnUser;
    }

    public String getTurnPass() {
        return mTurnPass;
    }


    public boolean isConnected() {
        return mConnected;
    }


    //--------------
    // Connect Functions
    //--------------

    public void setSslPath(String sslPath) {
        mSslPath = sslPath;
    }

    public void setInternalMessageListener(InternalMessageListener internalMessageListener) {
        mInternalMessageListener = internalMessageListener;
    }

    public void connect(P2PResponseCallback completionCallback, final P2PResponseCallback disconnectCallback) {

        // Overwrites any value from setSslPath with the helper's folder; the CA file name is
        // appended inside the task.
        mSslPath = P2PSslCertificateUtil.sharedInstance().getPathToSslCertFolder();
        Log.i(TAG, "SSL PATH=" + mSslPath);

        P2PTask connectTask = new P2PTask() {
            @Override
            protected P2PErrResult doTask() {

                Log.i(TAG, "Connect Thread Id:" + android.os.Process.myTid());
                // Blocking native call on the background thread; a result of 0 maps to Error and
                // leaves mConnected false.
                mP2PContextRef = P2PClient.p2pInitWebsocket(mHost, mPort, mOrigin, "/ws", mAccessToken, mSslPath + "/geotrust_global_ca.pem");

                if (mP2PContextRef == 0) {
                    return P2PErrResult.Error;
                } else {
                    //Connection was Successful
                    mDisconnectCallback = disconnectCallback; //Fire this callback on failure of messages
                    Log.i(TAG, "MessageStart Thread Id:" + android.os.Process.myTid());
                    // A non-Ok code is turned into a P2PErrResult by indexing its constants, so 7
                    // gives AmqpError.
                    int errResult = P2PClient.p2pMessagesStart(mP2PContextRef, mMessageCallbackClass, mMessageCallbackClass);
                    if (errResult != P2PClientConstants.P2PErrResult.Ok.getValue()) {
                        P2PErrResult err = P2PErrResult.valueOf(errResult);
                        Log.e(TAG, "Error message received while trying to start Messages: " + err.displayValue());

                        // TODO Consider proper disconnect?

                        return err;
                    } else {
                        // mConnected becomes true only when both native init and message start
                        // succeed.
                        mConnected = true;
                        return P2PErrResult.Ok;
                    }
                }
            }
        };
        // setResponseCallback enables delivery; the callback then runs on the main thread with
        // onSuccess(null) or onFailure.
        connectTask.setResponseCallback(completionCallback);
        connectTask.execute();

    }

    //--------------
    // Internal  - Messagees
    //--------------

    public void disconnect(P2PResponseCallback disconnectCallback) {

        // Order matters: break the native loop, stop messaging, then free the context;
        // mP2PContextRef is reset to 0 afterwards.
        P2PTask disconnectTask = new P2PTask() {
            @Override
            protected P2PErrResult doTask() {

                Log.i(TAG, "Message Stop Thread Id:" + android.os.Process.myTid());
                p2pBreak(mP2PContextRef);
                p2pMessagesStop(mP2PContextRef);
                p2pCleanup(mP2PContextRef);
                mP2PContextRef = 0;
                mConnected = false;
                mOnMessagesCompleteTask = null;
                return P2PErrResult.Ok;

            }
        };
        disconnectTask.setResponseCallback(disconnectCallback);

        // If any responses are pending, the task is parked instead of run, and disconnectCallback
        // fires only after onMessageReceived consumes the last one; a second disconnect while one
        // is parked replaces the parked task.
        if (mResponseCallbacksForMessages.isEmpty()) {
            Log.i(TAG, "disconnect,   mResponseCallbacksForMessages is empty,  executing disconnect task");
            disconnectTask.execute();
        } else {
            Log.i(TAG, "disconnect,   mResponseCallbacksForMessages is not empty,  delaying disconnect task");
            mOnMessagesCompleteTask = disconnectTask;
        }
    }


    private void removeMessageResponseCallback(int seqNumber) {
        // A sequence number with no entry is a no-op.
        synchronized (mResponseCallbacksForMessagesLock) {
            if (mResponseCallbacksForMessages.containsKey(seqNumber)) {
                mResponseCallbacksForMessages.remove(seqNumber);
            }
        }
    }

    //--------------
    // Internal -- Media Message Handling
    //--------------


    public static ArrayList<VueVideoSegment> sortMediaAvailItemsIntoVideoSegments(ArrayList<VueMediaVideoAvailItem> mediaAvailItems, long bpcamAsOfTime, long endTime) {

        // Groups availability items into segments and treats the list as newest first: the gap
        // test subtracts an item's end from the previous item's start, the trailing segment starts
        // at the last item, and the last segment counts as earliest. An endTime or bpcamAsOfTime
        // of 0 or less disables that bound. Example with no bounds and items (utc, duration,
        // contiguous) (1000,10000,1), (990,10000,1), (900,10000,1): 990 minus 910 is 80, more than
        // 60, giving segments 990-1010 and 900-910.
        ArrayList<VueVideoSegment> resultList = new ArrayList<VueVideoSegment>();

        // A videoEndTime of -1 means no open segment; a lastVideoStartTime of -1 means the open
        // segment has no recorded start yet.
        long videoEndTime = -1;
        long lastVideoStartTime = -1;

        boolean useEndTime = false;
        boolean useStartTime = false;
        if (endTime > 0) {
            useEndTime = true;
        }
        if (bpcamAsOfTime > 0) {
            useStartTime = true;
        }

        for (VueMediaVideoAvailItem eachMediaAvailItem : mediaAvailItems) {

            // Items after endTime are always dropped; items before bpcamAsOfTime are dropped only
            // while lastVideoStartTime is -1, so once a start is recorded, older items still
            // count.
            if ((useEndTime && eachMediaAvailItem.utcTime > endTime) || (useStartTime && lastVideoStartTime == -1 && eachMediaAvailItem.utcTime < bpcamAsOfTime)) {
                continue;
            }

            long eachUtcTime = eachMediaAvailItem.utcTime;
            // Duration is divided by 1000 before being added to utcTime, so 10000 becomes 10.
            long eachDuration = eachMediaAvailItem.duration / 1000;
            int eachContiguous = eachMediaAvailItem.contiguous;

            // Rules:
            // 1 - A segment always ends if the contiguous flag = 0
            // 3 - If the item is more than 60 seconds away from the last segment start,  the current segment is closed

            if (videoEndTime == -1) {
                // The first kept item of a segment fixes its end, and later items only move its
                // start. With endTime 520, utc 500 and duration 30000 end at 530, which is clamped
                // to 520; utc 520 would instead give 521.
                videoEndTime = eachUtcTime + eachDuration;
                if (useEndTime && videoEndTime > endTime) {// Special Case, mediaAvailItem extends past our endTime,  therefore we clamp to endTime
                    if (eachMediaAvailItem.utcTime != endTime) {
                        videoEndTime = endTime;
                    } else {
                        // start and end times are the same,  so keep the segment one second long
                        videoEndTime = endTime + 1;
                    }

                }
            }


            if (eachContiguous == 0) { //Rule 1

                // The closed segment starts at this item's own start, and both markers reset so
                // that the next item opens a new segment.
                VueVideoSegment newVideoSegment = new VueVideoSegment();
                newVideoSegment.startTime = eachUtcTime;
                newVideoSegment.endTime = videoEndTime;
                resultList.add(newVideoSegment);

                //reset the videoEndTime Marker
                videoEndTime = -1;
                lastVideoStartTime = -1;

            } else if (lastVideoStartTime != -1 && lastVideoStartTime - (eachUtcTime + eachDuration) > 60) {//Rule 3

                // Gap case: the open segment closes at its recorded start, and the current item
                // opens the next segment with its own end and start.
                VueVideoSegment newVideoSegment = new VueVideoSegment();
                newVideoSegment.endTime = videoEndTime;
                newVideoSegment.startTime = lastVideoStartTime;
                resultList.add(newVideoSegment);

                //this item starts the next segment
                videoEndTime = eachUtcTime + eachDuration;
                lastVideoStartTime = eachUtcTime;
            } else {
                // A contiguous item close enough to the open segment extends it back to the item's
                // start.
                lastVideoStartTime = eachMediaAvailItem.utcTime;
            }
        }

        //If after the loop ends, we still have some video,  we need to create a new video segment with it
        if (videoEndTime != -1) {
            // Reached only after at least one item opened a segment, so the list is non-empty
            // here; the start comes from the last input item rather than from lastVideoStartTime.
            VueMediaVideoAvailItem oldestMediaAvailItem = mediaAvailItems.get(mediaAvailItems.size() - 1);
            VueVideoSegment newVideoSegment = new VueVideoSegment();
            newVideoSegment.startTime = oldestMediaAvailItem.utcTime;
            newVideoSegment.endTime = videoEndTime;
            resultList.add(newVideoSegment);
        }


        // Clamp the earliest segment so it does not start before bpcamAsOfTime
        if (bpcamAsOfTime > 0 && resultList.size() > 0) {
            // The last result entry is taken as the earliest segment, matching the newest-first
            // order.
            VueVideoSegment earliestSegment = resultList.get(resultList.size() - 1);
            if (earliestSegment.startTime < bpcamAsOfTime) {
                earliestSegment.startTime = bpcamAsOfTime;
            }
        }


        return resultList;
    }


    //--------------
    // P2P Callback Methods
    //--------------

    @Override
    public void onMessageReceived(BaseMessage message) {

        Log.i(TAG, "onMessageReceived JAVA Code Message : " + message.messageId + " received!");

        // A message whose sequence has no registered callback falls through to the
        // deferred-disconnect check.
        if (mResponseCallbacksForMessages.containsKey(message.sequence)) {
            Log.i(TAG, "Message seq: " + message.sequence+ " received!");
            P2PMessageReceivedCallback messageReceivedCallback = mResponseCallbacksForMessages.get(message.sequence);
            //Lookup which response type this Message is, and convert appropriately
            BaseMessage convertedMessage = convertMessageToClass(message, messageReceivedCallback.getResponseMessageClass());
            // Always reports success with a null error.
            messageReceivedCallback.doCallback(true, null, convertedMessage);
            removeMessageResponseCallback(message.sequence);
        }

        if ((mResponseCallbacksForMessages.isEmpty()) && (mOnMessagesCompleteTask != null)) {
            Log.i(TAG, "disconnect,   mResponseCallbacksForMessages is now empty,  calling disconnect task");
            // The field is cleared before execute so that the parked task runs at most once.
            P2PTask onMessagesCompleteTask = mOnMessagesCompleteTask;
            mOnMessagesCompleteTask = null;
            onMessagesCompleteTask.execute();
        }
    }

    // we assume the subClass inherits properly
    private BaseMessage convertMessageToClass(BaseMessage baseMessage, Class classType) {
        // Gson parses the raw JSON into the requested class, and the cast needs classType to
        // extend BaseMessage or it throws ClassCastException; raw, handle, sender and messageId
        // are then copied from the original.
        String json = baseMessage.raw;
        BaseMessage convertedMessage = (BaseMessage) mGson.fromJson(json, classType);
        convertedMessage.raw = baseMessage.raw;
        convertedMessage.handle = baseMessage.handle;
        convertedMessage.sender = baseMessage.sender;
        convertedMessage.messageId = baseMessage.messageId;
        return convertedMessage;
    }

    @Override
    public void onFailed(String extra) {
        Log.e(TAG, "Messaging service failed,  got Extra: " + extra);

        // Null until connect got a native context, so earlier failures are only logged; every
        // failure is reported as NoInternetConnection.
        if (mDisconnectCallback != null) {
            mDisconnectCallback.onFailure(new VueErrorResponse(VueSDKConstants.VueErrorType.NoInternetConnection));
        }
    }


    public interface InternalMessageListener{
        void onInternalMessageReceived(BaseMessage message);
    }


    //--------------
    // P2P Native Methods
    //--------------

    public static native long p2pInit(String server, String vhost, String username, int port, String password, int retry_ms, String stun_server, String turn_server, String turn_username, int turn_port, String turn_password, int presence_timeout, int debug);

    /**
     * connect treats a returned 0 as failure; any other value is the context handle passed to the
     * other calls.
     */
    public static native long p2pInitWebsocket(String host, int port, String origin, String path, String access_token, String ca_file);

    public static native void p2pCleanup(long p2p);

    public static native void p2pBreak(long p2p);


    public static native int p2pLog(long contextRef, String source, String tag, String err_str, long err, String filename, String func);


    public static native void statsdCount(long contextRef, String metric, int value);

    public static native void statsdTimer(long contextRef, String metric, long value);

    public static native String p2pMakeSessionId();

    public static native String p2pGetSessionId(long p2p);

    public static native long p2pGetSettings(long p2p);

    public static native int p2pRegisterCamera(long p2p, String name, String manufacturer);

    public static native int p2pSessionStart(long p2p, String sid);

    public static native int p2pSessionResume(long sequence);

    public static native void p2pSessionStop(long p2p);

    public static native int p2pConnStartServer(long p2p, int id, int tcp_port, int udp_port);

    public static native void p2pConnCleanup(long conn);

    public static native String p2pConnConnect(long conn);

    public static native int p2pConnInit(long tunnel, int service, int local_port, int remote_port, ConnCallbackClass callback, RtcpCallbackClass rtcp_callback);

    public static native int p2pConnDisconnect(long stream);

    public static native void p2pTunnelCleanUp(long tunnel);


    public static native int p2pTunnelId(long tunnel);

    public static native String p2pMessagesGetParameterStr(long message, String param);

    public static native String p2pMessagesGetParameterArrayObjStr(long message, String param, int array_index, String obj_param);

    public static native String p2pMessagesGetParameterArrayStr(long message, String param, int array_index);

    public static native int p2pMessagesGetParameterArrayCount(long message, String param);

    public static native int p2pMessagesGetParameterInt(long message, String param);

    public static native void p2pMessagesFree(long message);

    public static native void p2pMessagesStop(long p2p);

    /**
     * connect compares the returned code to P2PErrResult.Ok and otherwise maps it with
     * P2PErrResult.valueOf.
     */
    public static native int p2pMessagesStart(long contextRef, MessageCallbackClass messageCallback, MessageCallbackClass errorCallback);

    public static native long p2pTunnelInit(long p2p, String uuid, String camera_id, TunnelCallbackClass callback, int tls, int tunnel_id, int ice_timeout, String stun_server, String turn_server, String turn_username, String turn_password, int force_relay, String extra);

    public static native int p2pTunnelStartServer(long tunnel, long stream, String server);

    public static native int p2pTunnelStopServer(long tunnel);

    public static native int p2pTunnelStart(long tunnel);

    public static native void p2pTunnelInterrupt(long tunnel);

    public static native int p2pTunnelStop(long tunnel);

    public static native int p2pTunnelIsOpen(long tunnel);

    public static native int p2pTunnelSendAudio(long tunnel, byte[] audio, int pcm_length);

    public static native int p2pTunnelSend(long tunnel, String format);

    public static native int p2pTunnelReadyServer(long tunnel, long stream);

    public static native int p2pMessagesSendTimeoutWithKeyExchange(long p2p, String line, String base_id, String subject, int key_type, String subject1, int formatValue, String format);

    public static native int p2pMessagesSendWithKeyExchange(long p2p, String line, String base_id, String subject, int key_type, String subject1, String format);

    public static native int p2pMessagesSendTimeout(long p2p, int timeout, String line, int formatValue, String base_id, int timeout2, String format);

    public static native int p2pMessagesSend(long p2p, int timeout, String line, int formatValue, String base_id, String format);


}
