/*
 * Groups a camera's events between a start time and an end time, and works out two flags lazily.
 * isMotionActivity scans the events once and caches whether any has type Motion or MotionPir.
 * isGapActivity caches whether cameraId is null or empty. Both caches use a null Boolean to mean
 * "not yet computed".
 */
package com.cydenia.vuesdk.model;

import android.text.TextUtils;

import com.cydenia.vuesdk.VueSDKConstants;

import java.util.ArrayList;

public class VueActivity
{
    public String cameraId;
    public long startTime;
    public long endTime;
    public boolean eventComplete;
    public ArrayList<SingleActivityEvent> events = new ArrayList<SingleActivityEvent>();

    private Boolean mIsMotion;
    private Boolean mIsNoise;
    private Boolean mGapActivity;

    public static class SingleActivityEvent
    {
        public long time;
        public String id;
        public String type;
    }
    
    public boolean isMotionActivity()
    {
    	// The scan runs only on the first call, so events added afterwards do not change the
    	// answer.
    	if(mIsMotion == null)
    	{
    		for(SingleActivityEvent event : events)
        	{
        		if(VueSDKConstants.VueSDKEventType.valueFromTypeString(event.type) == VueSDKConstants.VueSDKEventType.Motion || VueSDKConstants.VueSDKEventType.valueFromTypeString(event.type) == VueSDKConstants.VueSDKEventType.MotionPir)
        		{
        			mIsMotion = true;
        			break;
        		}
        	}
        	
        	// This is reached still null when no event matched, including an empty list, so the
        	// cached answer becomes false.
        	if(mIsMotion == null)
        	{
        		mIsMotion = false;
        	}
    	}
    	
    	return mIsMotion;
    }

    public boolean isGapActivity()
    {
        if(mGapActivity != null)
        {
            return mGapActivity;
        }
        else
        {
            // The assignment yields the stored value. For example, a cameraId of "" caches and
            // returns true.
            return (mGapActivity = TextUtils.isEmpty(cameraId));
        }
    }
}
