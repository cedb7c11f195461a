package com.cydenia.vue;

import com.cydenia.vuesdk.VueSDKConstants.VueSettingType;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's constants: its client id and secret for the server, how each setting type is shown,
 * which camera settings are listed, and the colour and icon of each event type.
 */
public class VueConstants {

    /**
     * These are sent as the client credentials in AuthenticationFragment.initializeVueClient.
     */
    public static final String CLIENT_ID = "vue-android";
    public static final String CLIENT_SECRET = "vue-android-secret";

    /**
     * The row kind InterchangableSettingItem shows: 0 text, 1 checkbox, 2 seek bar, 3 enum.
     */
    public static final Map<VueSettingType, Integer> sSettingTypes = new HashMap<>();

    /**
     * The camera settings listed in camera settings, after the camera name.
     */
    public static final String[] sAllowedSettingIds = {"uploadMode", "timeZone", "motionSensitivity", "statusLight"};

    /**
     * Keyed by event type wire string; types not listed use the motion colour and icon.
     */
    public static final Map<String, Integer> sEventTypeColors = new HashMap<>();
    /**
     * It uses the same keys as sEventTypeColors, so a type gets an icon and a colour together.
     */
    public static final Map<String, Integer> sEventTypeIcons = new HashMap<>();

    static {
        // The values must match the row kinds listed above. A setting type with no entry makes
        // get() return null.
        sSettingTypes.put(VueSettingType.VueSettingTypeText, 0);
        sSettingTypes.put(VueSettingType.VueSettingTypeBool, 1);
        sSettingTypes.put(VueSettingType.VueSettingTypeInt, 2);
        sSettingTypes.put(VueSettingType.VueSettingTypeMultiChoice, 3);

        // motion_pir is drawn with the same colour and icon as motion.
        sEventTypeColors.put("noise", R.color.event_noise);
        sEventTypeColors.put("motion", R.color.event_motion);
        sEventTypeColors.put("motion_pir", R.color.event_motion);
        sEventTypeColors.put("person", R.color.event_person);

        sEventTypeIcons.put("noise", R.mipmap.noise_icon);
        sEventTypeIcons.put("motion", R.mipmap.movement_icon);
        sEventTypeIcons.put("motion_pir", R.mipmap.movement_icon);
        sEventTypeIcons.put("person", R.mipmap.person_icon);
    }
}
