/*
 * Video segments reply whose data block holds a status code and description plus two lists:
 * VueVideoSegment start and end spans, and VueMediaVideoAvailItem availability entries.
 */
package com.cydenia.vuesdk.model.response;

import com.cydenia.vuesdk.model.VueMediaVideoAvailItem;
import com.cydenia.vuesdk.model.VueVideoSegment;

import java.util.ArrayList;

public class GetVideoSegmentsResponse extends VueBaseResponse {
    public Data data;

    public static class Data {
        public int code;
        public String description;
        public ArrayList<VueVideoSegment> videoSegments;
        public ArrayList<VueMediaVideoAvailItem> media;
    }
}
