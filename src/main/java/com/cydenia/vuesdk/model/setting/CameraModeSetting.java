/*
 * Pairs a camera identifier with its notification and privacy-mode configuration.
 */
package com.cydenia.vuesdk.model.setting;

public class CameraModeSetting {
    public String identifier;
    public CameraModeSettingConfiguration settings;
}
