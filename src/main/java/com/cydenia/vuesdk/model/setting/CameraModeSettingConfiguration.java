/*
 * Holds the two per-camera flags for notifications and privacy mode.
 */
package com.cydenia.vuesdk.model.setting;

public class CameraModeSettingConfiguration {
    public boolean notifications;
    public boolean privacyMode;
}
