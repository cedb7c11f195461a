/*
 * Pairs a camera id with its sleep status string.
 */
package com.cydenia.vuesdk.model;

public class VueCameraSleepStatus {
    public String cameraId;
    public String sleepStatus;
}
