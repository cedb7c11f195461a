/*
 * REST error reply: a top-level error_description plus a data block with description and code.
 */
package com.cydenia.vuesdk.model.response;

public class RestErrorResponse extends VueBaseResponse {
    public String error_description;
    public Data data;

    public static class Data {
        public String description;
        public int code;
    }
}
