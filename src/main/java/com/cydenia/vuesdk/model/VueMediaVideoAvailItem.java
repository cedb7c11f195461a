/*
 * Video availability entry with start time, duration and the contiguous value.
 */
package com.cydenia.vuesdk.model;

public class VueMediaVideoAvailItem
{
    public long utcTime;
    public long duration;
    public int contiguous;
}
