/*
 * Time span of recorded video, from startTime to endTime.
 */
package com.cydenia.vuesdk.model;

public class VueVideoSegment
{
    public long startTime;
    public long endTime;
}
