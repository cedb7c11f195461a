/*
 * Sleep status reply: status code, description and sleep status string.
 */
package com.cydenia.vuesdk.model.response;

public class GetSleepingStatusResponse extends VueBaseResponse {
    public Data data;

    public static class Data {
        public int code;
        public String description;
        public String sleepStatus;
    }
}
