/*
 * Events reply whose data block holds a status code, a description and a list of VueEvent records.
 */
package com.cydenia.vuesdk.model.response;

import com.cydenia.vuesdk.model.VueEvent;

import java.util.ArrayList;

/**
 * Response carrying a list of events
 *
 */
public class GetEventsResponse extends VueBaseResponse {
    public Data data;

    public static class Data {
        public int code;
        public String description;
        public ArrayList<VueEvent> events;
    }
}
