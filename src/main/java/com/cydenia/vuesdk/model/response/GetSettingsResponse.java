/*
 * Settings reply whose data block holds a status code and description, a list of Mode objects, a
 * list of mode names, and base settings keyed by string.
 */
package com.cydenia.vuesdk.model.response;

import com.cydenia.vuesdk.model.setting.BaseSetting;
import com.cydenia.vuesdk.model.setting.Mode;

import java.util.ArrayList;
import java.util.HashMap;

public class GetSettingsResponse extends VueBaseResponse {
    public Data data;

    public static class Data {
        public int code;
        public String description;
        public ArrayList<Mode> modes;
        public ArrayList<String> modeList;
        public HashMap<String, BaseSetting> baseSettings;
    }
}
