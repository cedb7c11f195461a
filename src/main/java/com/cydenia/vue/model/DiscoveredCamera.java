package com.cydenia.vue.model;

/**
 * Class to hold information about discovered cameras
 */
public class DiscoveredCamera {
    /**
     * Plain holder filled field by field; all values start null.
     */
    public String cameraName;
    public String serialNumber;
    public String authKey;

    public DiscoveredCamera(){

    }
}
