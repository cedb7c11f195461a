/*
 * Thumbnail reply with a jpeg string, camera serial, description and code. Unlike the others, it
 * is not a VueBaseResponse.
 */
package com.cydenia.vuesdk.model.response;

public class ThumbReceivedResponse
{
    public Data data;

    public static class Data
    {
        public String jpeg;
        public String cameraSerial;
        public String description;
        public int code;
    }
}
