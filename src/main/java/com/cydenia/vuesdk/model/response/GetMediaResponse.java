/*
 * Media reply whose data block holds a status code, a description and a list of VueMediaItem
 * records.
 */
package com.cydenia.vuesdk.model.response;

import com.cydenia.vuesdk.model.VueMediaItem;

import java.util.ArrayList;

/**
 * Response carrying a list of media items
 *
 */
public class GetMediaResponse extends VueBaseResponse {
    public Data data;

    public static class Data {
        public int code;
        public String description;
        public ArrayList<VueMediaItem> media;
    }
}
