/*
 * Camera settings reply whose data block holds a list of VueSetting entries with a status code and
 * description.
 */
package com.cydenia.vuesdk.model.response;

import com.cydenia.vuesdk.model.setting.VueSetting;

import java.util.ArrayList;

public class GetCameraSettingsResponse extends VueBaseResponse {
    public Data data;

    public static class Data {
        public ArrayList<VueSetting> cameraSettings;
        public String description;
        public int code;
    }
}
