package com.cydenia.vue.model;

/**
 * Class to hold info about a WiFi connection
 */
public class WifiConnection {
    /**
     * Plain holder for a network name and its reported strength.
     */
    public String ssid;
    public int connectionStrength;
}
