/*
 * Bundles a camera id, start and end times in seconds, and a VueEvent list.
 */
package com.cydenia.vue.model;

import com.cydenia.vuesdk.model.VueEvent;

import java.util.ArrayList;

public class EventCacheGroup {
    public String cameraId;
    public long startTimeSeconds;
    public long endTimeSeconds;

    public ArrayList<VueEvent> events;
}
