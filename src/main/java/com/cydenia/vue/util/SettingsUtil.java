/*
 * Keeps app settings in memory, backed by one private SharedPreferences file: login fields, a
 * show-password flag, an authenticated flag, a server string, push-token bookkeeping and the
 * current mode. initialize must run before sharedInstance, which throws otherwise. The constructor
 * reads the persisted values once, and the setters update their field and write it back with
 * apply, so most getters return in-memory values without touching storage. The mode is also kept
 * in step with the server through VueClient: updateModeSetting pulls it and updateMode pushes it,
 * and both post a ModeChangedNotification so listeners can read getMode again.
 */
package com.cydenia.vue.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.cydenia.vue.busnotifications.ModeChangedNotification;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.response.GetUserSettingsResponse;
import com.cydenia.vuesdk.model.response.VueBaseResponse;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.setting.VueSetting;

public class SettingsUtil {

    private static final String TAG = SettingsUtil.class.getSimpleName();

    private static final String SETTINGS_PREFERENCES = "settings_preferences";

    private static final String KEY_SHOW_PASSWORD = "show_password";

    private static final String KEY_LAST_ENTERED_USERNAME = "last_username";
    private static final String KEY_LAST_ENTERED_PASSWORD = "last_word";

    private static final String KEY_USER_HAS_AUTHENTICATED = "user_has_authenticated";
    private static final String KEY_DEBUG_SERVER = "debug_server";

    private static final String KEY_MODE = "mode";

    private static final String KEY_NEEDS_SEND_PUSH_TOKEN = "needs_send_push";
    private static final String KEY_LAST_PUSH_TOKEN = "last_push_token";

    /**
     * Set by initialize; calling initialize again replaces the instance and rereads the
     * preferences.
     */
    private static SettingsUtil sSettingsUtil;

    /**
     * Held for the lifetime of the singleton and used for every preferences read and write.
     */
    private Context mContext;

    private String mLastEnteredUsername;
    private String mLastEnteredPassword;
    private boolean mShowPassword;

    private String mDebugServer;
    private boolean mHasUserAuthenticated;
    private boolean mNeedsSendPushToken;
    /**
     * Held only in memory; loadSettings does not read it, so it starts false after each
     * initialize.
     */
    private boolean mNeedsRemoveLastPushToken;
    /**
     * Held only in memory; getPushToken returns null until setPushToken has run.
     */
    private String mPushToken;

    /**
     * Mode codes used here: 0 matches the server state "Disarm", 1 matches "Arm", and 2 covers any
     * other state, sent as "Private".
     */
    private int mMode;

    public static void initialize(Context context) {
        sSettingsUtil = new SettingsUtil(context);
    }

    public static SettingsUtil sharedInstance() {
        if (sSettingsUtil == null) {
            throw new RuntimeException("SettingsUtil must be initialized in the Application class");
        }
        return sSettingsUtil;
    }

    private SettingsUtil(Context context) {
        mContext = context;
        loadSettings();
    }

    private void loadSettings() {
        SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_PREFERENCES, Context
                .MODE_PRIVATE);
        mHasUserAuthenticated = settings.getBoolean(KEY_USER_HAS_AUTHENTICATED, false);
        mShowPassword = settings.getBoolean(KEY_SHOW_PASSWORD, false);

        mLastEnteredUsername = settings.getString(KEY_LAST_ENTERED_USERNAME, "");
        mLastEnteredPassword = settings.getString(KEY_LAST_ENTERED_PASSWORD, "");
        // Used until setDebugServer stores a different value.
        mDebugServer = settings.getString(KEY_DEBUG_SERVER, "api.service.example:443");
        mMode = settings.getInt(KEY_MODE, 0);
        // Defaults to true, so with nothing stored yet doesNeedSendPushToken reports that the
        // token still has to be sent.
        mNeedsSendPushToken = settings.getBoolean(KEY_NEEDS_SEND_PUSH_TOKEN, true);
    }

    private void saveSetting(String key, boolean value) {
        SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_PREFERENCES, Context
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        // apply writes in the background, but the caller has already updated the field, so getters
        // see the new value at once.
        editor.apply();
    }

    private void saveSetting(String key, int value) {
        SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_PREFERENCES, Context
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void saveLastUserCredentials() {
        SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_PREFERENCES, Context
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_LAST_ENTERED_USERNAME, mLastEnteredUsername);
        editor.putString(KEY_LAST_ENTERED_PASSWORD, mLastEnteredPassword);
        editor.apply();
    }

    private void saveDebugServer() {
        SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_PREFERENCES, Context
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_DEBUG_SERVER, mDebugServer);
        editor.apply();
    }

    public void saveLastUserCredentials(String email, String password) {
        mLastEnteredUsername = email;
        mLastEnteredPassword = password;
        saveLastUserCredentials();
    }

    public void setDebugServer(String debugServer) {
        mDebugServer = debugServer;
        saveDebugServer();
    }

    public boolean doesNeedSendPushToken() {
        return mNeedsSendPushToken;
    }

    public void setNeedsRemoveLastPushToken(boolean needsRemove) {
        mNeedsRemoveLastPushToken = needsRemove;
    }

    public void setNeedsSendPushToken(boolean needsSendPushToken) {
        mNeedsSendPushToken = needsSendPushToken;

        SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_PREFERENCES, Context
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_NEEDS_SEND_PUSH_TOKEN, mNeedsSendPushToken);
        editor.apply();
    }

    /**
     * Only stores the value and leaves the flags alone; setPushToken compares incoming tokens
     * against what is stored here.
     */
    public void setLastPushToken(String lastPushToken) {
        SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_PREFERENCES, Context
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_LAST_PUSH_TOKEN, lastPushToken);
        editor.apply();
    }

    public String getLastPushToken() {
        // Reads storage on every call instead of caching, and returns an empty string when nothing
        // has been stored.
        SharedPreferences settings = mContext.getSharedPreferences(SETTINGS_PREFERENCES, Context
                .MODE_PRIVATE);
        return settings.getString(KEY_LAST_PUSH_TOKEN, "");
    }

    public boolean isNeedsRemoveLastPushToken() {
        return mNeedsRemoveLastPushToken;
    }

    public void setPushToken(String pushToken) {
        String lastPushToken = getLastPushToken();

        // Example: stored "A" and new "B" sets both the remove and send flags; stored "" and new
        // "B" sets only send; stored "A" and new "A" clears send.
        if (TextUtils.isEmpty(lastPushToken) || !lastPushToken.equals(pushToken)) {
            // An old token needs removing only if one was actually stored.
            mNeedsRemoveLastPushToken = !TextUtils.isEmpty(lastPushToken);
            setNeedsSendPushToken(true);
        } else {
            setNeedsSendPushToken(false);
        }
        mPushToken = pushToken;
    }

    public String getPushToken() {
        return mPushToken;
    }

    public void updateModeSetting() {
        // Pulls the user settings from the server and applies only the "currentMode" entry to
        // mMode; other entries are ignored.
        VueCallback<GetUserSettingsResponse> getUserSettingsCallback = new VueCallback<GetUserSettingsResponse>() {
            @Override
            protected void onSuccessAction(GetUserSettingsResponse response) {
                if (response.data != null && response.data.userSettings != null) {
                    for (VueSetting eachSetting : response.data.userSettings) {
                        if (eachSetting.identifier.equals("currentMode")) {
                            if ("Arm".equals(eachSetting.state)) {
                                // Saving and posting only on a real change keeps repeated
                                // refreshes from sending extra bus events.
                                if (mMode != 1) {
                                    mMode = 1;
                                    saveSetting(KEY_MODE, mMode);
                                    BusNotificationUtils.sharedInstance().postEvent(new ModeChangedNotification());
                                }
                            } else if ("Disarm".equals(eachSetting.state)) {
                                if (mMode != 0) {
                                    mMode = 0;
                                    saveSetting(KEY_MODE, mMode);
                                    BusNotificationUtils.sharedInstance().postEvent(new ModeChangedNotification());
                                }
                            } else {
                                // Any state other than "Arm" or "Disarm", including null, maps to
                                // mode 2.
                                if (mMode != 2) {
                                    mMode = 2;
                                    saveSetting(KEY_MODE, mMode);
                                    BusNotificationUtils.sharedInstance().postEvent(new ModeChangedNotification());
                                }
                            }
                        }
                    }
                }
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse) {
                // On failure mMode and the stored value are left unchanged.
                Log.e(TAG, "Failed to get Mode settings");
            }
        };
        VueClient.sharedInstance().getUserSettings(getUserSettingsCallback);
    }

    public String getLastEnteredUsername() {
        return mLastEnteredUsername;
    }

    public String getLastEnteredPassword() {
        return mLastEnteredPassword;
    }

    public String getDebugServer() {
        return mDebugServer;
    }

    public void userHasAuthenticated() {
        mHasUserAuthenticated = true;
        saveSetting(KEY_USER_HAS_AUTHENTICATED, mHasUserAuthenticated);
    }

    public boolean hasUserAuthenticated() {
        return mHasUserAuthenticated;
    }

    public int getMode() {
        return mMode;
    }

    public void updateMode(int mode) {
        updateServerModeSetting(mode);
    }

    private void updateServerModeSetting(final int newMode) {
        // Captured so the failure callback can roll back to the mode in effect before this
        // request.
        final int oldMode = mMode;
        // Set before the request so getMode returns the chosen mode while the request is in
        // flight; it is persisted only in the callbacks.
        mMode = newMode;
        VueCallback<VueBaseResponse> setModeCallback = new VueCallback<VueBaseResponse>() {
            @Override
            protected void onSuccessAction(VueBaseResponse response) {
                // On success the new mode is saved and listeners are told, even if the value was
                // already the same.
                mMode = newMode;
                saveSetting(KEY_MODE, mMode);
                BusNotificationUtils.sharedInstance().postEvent(new ModeChangedNotification());
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse) {
                // On failure the earlier mode is restored, saved and announced, so listeners can
                // undo any state they showed for the requested mode.
                mMode = oldMode;
                saveSetting(KEY_MODE, mMode);
                BusNotificationUtils.sharedInstance().postEvent(new ModeChangedNotification());
            }
        };

        // Default for codes outside 0 to 2: for example, updateMode(5) sends "Arm" while mMode
        // holds 5, and a successful reply stores 5.
        String newModeValue = "Arm";
        switch (newMode) {
            case 0:
                newModeValue = "Disarm";
                break;
            case 1:
                newModeValue = "Arm";
                break;
            case 2:
                newModeValue = "Private";
                break;
        }
        VueSetting newModeSetting = new VueSetting();
        newModeSetting.identifier = "currentMode";
        newModeSetting.state = newModeValue;

        VueClient.sharedInstance().setUserSetting(newModeSetting, setModeCallback);
    }

    public void updateShowPassword(boolean showPassword) {
        mShowPassword = showPassword;
        saveSetting(KEY_SHOW_PASSWORD, mShowPassword);
    }

    public boolean isShowPassword() {
        return mShowPassword;
    }
}
