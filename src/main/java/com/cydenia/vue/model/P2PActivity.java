/*
 * Describes a span of activity from one camera, bounded by start and end times, with the
 * individual events inside it. The motion, noise and gap checks are each computed on first call
 * and memoized in a nullable Boolean, so changes to events or cameraId made after that first call
 * are not reflected.
 */
package com.cydenia.vue.model;

import android.text.TextUtils;

import com.cydenia.vuesdk.VueSDKConstants.VueSDKEventType;

import java.util.ArrayList;

public class P2PActivity {
    public String cameraId;
    public long startTime;
    public long endTime;
    public ArrayList<SingleActivityEvent> events;
    public boolean eventComplete;

    public P2PActivity(){
        events = new ArrayList<>();
    }

    /**
     * Null means not yet computed; after the first call the cached answer is returned.
     */
    private Boolean mIsMotion;
    public boolean isMotionActivity() {
        if (mIsMotion == null) {
            for (SingleActivityEvent eachEvent : events) {
                // Either Motion or MotionPir counts, and the scan stops at the first matching
                // event.
                if (VueSDKEventType.valueFromTypeString(eachEvent.type) == VueSDKEventType.Motion
                        || VueSDKEventType.valueFromTypeString(eachEvent.type) == VueSDKEventType.MotionPir) {
                    mIsMotion = true;
                    return mIsMotion;
                }
            }
            mIsMotion = false;
            return mIsMotion;
        } else {
            return mIsMotion;
        }
    }

    private Boolean mGapActivity;
    public boolean isGapActivity(){
        // A null or empty cameraId marks a gap; the assignment inside the expression caches the
        // result.
        return mGapActivity != null ? mGapActivity : (mGapActivity = TextUtils.isEmpty(cameraId));
    }

    private Boolean mIsNoise;
    public boolean isNoiseActivity(){
        if (mIsNoise == null){
            for (SingleActivityEvent eachEvent : events){
                if (VueSDKEventType.valueFromTypeString(eachEvent.type) == VueSDKEventType.Noise){
                    mIsNoise = true;
                    return mIsNoise;
                }
            }
            mIsNoise = false;
            return mIsNoise;
        } else {
            return mIsNoise;
        }
    }

    /**
     * The type string is mapped to an event type through VueSDKEventType.valueFromTypeString when
     * classifying.
     */
    public static class SingleActivityEvent {
        public String type;
        public long time;
        public String id;
        public SingleActivityEvent(){

        }
    }
}
