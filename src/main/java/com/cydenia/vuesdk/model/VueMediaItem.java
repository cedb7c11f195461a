/*
 * Media item record with timing, camera, type, key and a storage location.
 */
package com.cydenia.vuesdk.model;

public class VueMediaItem {
    public int id;
    public long utcTime;
    public long duration;
    public int contiguous;
    public String key;
    public String cameraId;
    public String type;
    public VueStorage storage;
}
