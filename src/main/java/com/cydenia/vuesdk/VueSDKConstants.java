/*
 * Holds SDK-wide constant values and enums. VueSDKEventType pairs each event with an int code and
 * a lowercase type string, and can look a constant up from its string.
 */
package com.cydenia.vuesdk;

@SuppressWarnings("unused")
public class VueSDKConstants {
    public static final String VUE_REGION = "US";
    /**
     * These two values bound the live stream bitrate, and the range includes both ends.
     */
    public static final int MIN_LIVE_STREAM_BITRATE = 400000;
    public static final int MAX_LIVE_STREAM_BITRATE = 10000000;
    public static final boolean USE_WEBSOCKETS = true;
    public static final String CAMERA_STATUS_ONLINE = "online";
    public static final String CAMERA_STATUS_OFFLINE = "offline";
    public static final String CAMERA_STATUS_SLEEPING = "sleeping";

    public enum VueLiveStreamMode {
        VueLiveSteamModeUnknown,
        VueLiveStreamMode_320x184_10,
        VueLiveStreamMode_320x184_15,
        VueLiveStreamMode_320x184_30,
        VueLiveStreamMode_640x360_10,
        VueLiveStreamMode_640x360_15,
        VueLiveStreamMode_640x360_30,
        VueLiveStreamMode_1280x720_10,
        VueLiveStreamMode_1280x720_15,
        VueLiveStreamMode_1280x720_30
    }

    public enum VueSettingType {
        VueSettingTypeInt,
        VueSettingTypeBool,
        VueSettingTypeText,
        VueSettingTypeMultiChoice,
        VueSettingTypeInvalid
    }

    public enum VueSDKEventType {
        /**
         * Each int code equals the constant's declaration position (0 to 9). Reordering or
         * inserting constants breaks that match unless the codes are renumbered.
         */
        Noise(0, "noise"),
        Motion(1, "motion"),
        Person(2, "person"),
        Moisture(3, "moisture"),
        Temperature(4, "temperature"),
        AirQuality(5, "air"),
        Online(6, "online"),
        Offline(7, "offline"),
        MotionPir(8, "motion_pir"),
        Invalid(9, "");

        private int mValue;
        private String mEventType;

        VueSDKEventType(int value, String stringValue) {
            this.mValue = value;
            this.mEventType = stringValue;
        }

        /**
         * Scans the constants in declaration order and returns the first whose string equals type
         * exactly. Matching is case-sensitive. An unknown string falls through to Invalid. An
         * empty string also yields Invalid, because Invalid's string is empty. The type argument
         * must not be null, because equals is called on it.
         */
        public static VueSDKEventType valueFromTypeString(String type) {
            for (VueSDKEventType eventType : VueSDKEventType.values()) {
                if (type.equals(eventType.getEventType())) {
                    return eventType;
                }
            }
            return Invalid;
        }

        public int getIntValue() {
            return this.mValue;
        }

        public String getEventType() {
            return this.mEventType;
        }
    }

    public enum VueErrorType {
        NoInternetConnection,
        NotAuthorized,
        TimedOut,
        Other
    }
}
