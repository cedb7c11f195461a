/*
 * User settings reply whose data block holds a status code, a description and a list of VueSetting
 * entries.
 */
package com.cydenia.vuesdk.model.response;

import com.cydenia.vuesdk.model.setting.VueSetting;

import java.util.ArrayList;

public class GetUserSettingsResponse extends VueBaseResponse {
    public Data data;

    public static class Data {
        public int code;
        public String description;
        public ArrayList<VueSetting> userSettings;
    }
}
