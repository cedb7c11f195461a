/*
 * Instances are passed to native p2pConnInit, and onRtcpStatisticsUpdate relays each RTCP
 * statistics report unchanged to the Listener given at construction.
 */
package com.cydenia.vuesdk.internal;

public class RtcpCallbackClass {

    Listener mListener;

    public interface Listener {
        public void onRtcpStatisticsUpdate(String type,
                                           int jitter,
                                           int packetsLost,
                                           int fractionLost,
                                           int video
        );

    }

    public RtcpCallbackClass(Listener listener) {
        mListener = listener;
    }

    public static final String TAG = RtcpCallbackClass.class.getSimpleName();

    public void onRtcpStatisticsUpdate(String type,
                                int jitter,
                                int packets_lost,
                                int fraction_lost,
                                int is_video) { //int as boolean

        // A null listener drops the report; is_video is passed on as an int flag.
        if (mListener != null) {

            mListener.onRtcpStatisticsUpdate(type, jitter, packets_lost, fraction_lost, is_video);
        }

    }
}
