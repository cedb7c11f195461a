/*
 * Cameras reply whose data block holds a status code, a description and a list of VueCamera
 * records.
 */
package com.cydenia.vuesdk.model.response;

import com.cydenia.vuesdk.model.VueCamera;

import java.util.ArrayList;

public class GetCamerasResponse extends VueBaseResponse {
    public Data data;

    public static class Data {
        public int code;
        public String description;
        public ArrayList<VueCamera> cameras;
    }
}
