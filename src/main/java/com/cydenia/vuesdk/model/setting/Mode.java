/*
 * Groups a mode identifier with the list of per-camera settings it applies.
 */
package com.cydenia.vuesdk.model.setting;

import java.util.ArrayList;

public class Mode {
    public String identifier;
    public ArrayList<CameraModeSetting> cameras;
}
