/*
 * Asks the shared VueClient for "video" media from one camera over a time window and hands the
 * result back through a callback supplied by the caller. Each public method checks its input,
 * wraps the caller's callback in a VueCallback that turns a null response or a null or empty media
 * list into a failure, shifts the start time while DEBUG is on, and then makes one getMedia call.
 * The activity and continuous methods report through CancelableCallback, with the media list or an
 * error message string. retrieveMediaItemsForTime instead passes on the whole GetMediaResponse or
 * a VueErrorResponse.
 */
package com.cydenia.vue.util;

import android.util.Log;

import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.model.CancelableCallback;
import com.cydenia.vue.model.P2PActivity;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.VueSDKConstants;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.response.GetMediaResponse;
import com.cydenia.vuesdk.model.response.VueErrorResponse;

/**
 * Helper for the event video player to find the media items for playback
 */
public class P2PActivityVideoPlayerHelper {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Static Members
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = P2PActivityVideoPlayerHelper.class.getSimpleName();
    /**
     * DEBUG is a compile-time true, so every DEBUG branch below runs and each request starts 11
     * seconds earlier than asked.
     */
    private static final boolean DEBUG = true;
    private static final long MAX_EVENT_DURATION_SECONDS = 15 * 60;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////////////////////////
    VueBaseFragment mVueFragment;


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public P2PActivityVideoPlayerHelper(VueBaseFragment vueFragment) {
        mVueFragment = vueFragment;
    }

    public void retrieveMediaItemsForVideoPlayback(final P2PActivity p2pActivity,
                                                   final CancelableCallback responseCallback) {

        // With either argument null the method logs and returns without calling back, so the
        // caller gets no result at all.
        if (p2pActivity == null || responseCallback == null) {
            Log.e(TAG, "retrieveMediaItemsForVideoPlayback,   p2pActivity and responseCallback must be specified");
            return;
        }

        // Success is reported only for a non-empty media list, so onSuccess never receives a null
        // or empty list.
        VueCallback<GetMediaResponse> getVideoMediaItemsCallback = new VueCallback<GetMediaResponse>() {
            @Override
            protected void onSuccessAction(GetMediaResponse getMediaResponse) {

                if (getMediaResponse == null || getMediaResponse.data.media == null || getMediaResponse.data.media.size() == 0) {
                    responseCallback.onFailure("No Media for activity");
                } else {
                    responseCallback.onSuccess(getMediaResponse.data.media);
                }
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse) {
                // Only the error message string reaches the caller; the rest of the
                // VueErrorResponse is dropped.
                responseCallback.onFailure(errorResponse.errorMessage);
            }
        };

        long startTimeUTCSeconds;
        long durationSeconds;

        // For example, an activity startTime of 1000 gives a request start of 989.
        startTimeUTCSeconds = (p2pActivity.startTime);
        if(DEBUG) {
            startTimeUTCSeconds -= 11;
        }

        // Duration 0 is sent for activity lookups whether or not DEBUG is on.
        durationSeconds = 0;

        VueClient.sharedInstance().getMedia(p2pActivity.cameraId, "video", startTimeUTCSeconds, durationSeconds, 90, 0, getVideoMediaItemsCallback);
    }

    public void retrieveMediaItemsForTime(final String cameraId, final long startTimeUTCSeconds, final long durationSeconds,
                                          final VueCallback<GetMediaResponse> responseCallback){
        // Only the callback is checked; cameraId and the times are passed on unchanged, whatever
        // their values.
        if(responseCallback == null){
            Log.e(TAG, "retrieveMediaItemsForTime,   responseCallback must be specified");
            return;
        }

        VueCallback<GetMediaResponse> getVideoMediaItemsCallback = new VueCallback<GetMediaResponse>() {
            @Override
            protected void onSuccessAction(GetMediaResponse getMediaResponse) {

                if (getMediaResponse == null || getMediaResponse.data.media == null || getMediaResponse.data.media.size() == 0) {
                    // An empty result is wrapped in a VueErrorResponse of type Other, so this
                    // caller handles one error type both for service errors and for no media.
                    responseCallback.onFailure(new VueErrorResponse(VueSDKConstants.VueErrorType.Other, "No Media for activity"));
                } else {
                    responseCallback.onSuccess(getMediaResponse);
                }
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse) {
                responseCallback.onFailure(errorResponse);
            }
        };

        long adjustedStartTimeUTCSeconds;
        long adjustedDurationSeconds;

        // Under DEBUG the window grows at both ends: start 1000 and duration 60 become start 989
        // and duration 90, which covers 989 to 1079 instead of 1000 to 1060.
        if(DEBUG){
            adjustedStartTimeUTCSeconds = startTimeUTCSeconds - 11;
            adjustedDurationSeconds = durationSeconds + 30;
        } else {
            adjustedStartTimeUTCSeconds = startTimeUTCSeconds;
            adjustedDurationSeconds = durationSeconds;
        }

        VueClient.sharedInstance().getMedia(cameraId, "video", adjustedStartTimeUTCSeconds, adjustedDurationSeconds, 90, 0, getVideoMediaItemsCallback);
    }


    public void retrieveMediaItemsForContinuousVideoPlayback(final long continuousVideoTimeSeconds, final String cameraId,
                                                             final CancelableCallback responseCallback){
        //Make sure a valid time and responseCallback was set
        if (continuousVideoTimeSeconds <= 0 || responseCallback == null) {
            Log.e(TAG, "retrieveMediaItemsForVideoPlayback,   p2pActivity and responseCallback must be specified");
            return;
        }

        // The empty-result and error handling is the same as in
        // retrieveMediaItemsForVideoPlayback, so both methods report to their callers in the same
        // way.
        VueCallback<GetMediaResponse> getVideoMediaItemsCallback = new VueCallback<GetMediaResponse>() {
            @Override
            protected void onSuccessAction(GetMediaResponse getMediaResponse) {

                if (getMediaResponse == null || getMediaResponse.data.media == null || getMediaResponse.data.media.size() == 0) {
                    responseCallback.onFailure("No Media for activity");
                } else {
                    responseCallback.onSuccess(getMediaResponse.data.media);
                }
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse) {
                responseCallback.onFailure(errorResponse.errorMessage);
            }
        };

        long adjustedStartTimeUTCSeconds;
        long adjustedDurationSeconds;

        // Both branches send duration 0, and only the start differs: a time of 5000 becomes 4989
        // under DEBUG.
        if(DEBUG){
            adjustedStartTimeUTCSeconds = continuousVideoTimeSeconds - 11;
            adjustedDurationSeconds = 0;
        } else {
            adjustedStartTimeUTCSeconds = continuousVideoTimeSeconds;
            adjustedDurationSeconds = 0;
        }

        VueClient.sharedInstance().getMedia(cameraId, "video", adjustedStartTimeUTCSeconds, adjustedDurationSeconds, 90, 0, getVideoMediaItemsCallback);
    }

}
