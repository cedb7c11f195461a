package com.cydenia.vuesdk.model;

/**
 * Model for a single event, as listed in a getEvents response.
 *
 */
public class VueEvent {

    /**
     * Single event fields; utcTime is a long timestamp.
     */
    public String id;
    public String cameraId;
    public String type;
    public String subType;
    public long utcTime;
}
