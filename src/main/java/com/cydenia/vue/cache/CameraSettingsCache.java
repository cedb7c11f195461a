/*
 * Keeps each camera's settings list, keyed by camera id, in memory and mirrored as one JSON string
 * in private shared preferences so it survives restarts. The constructor loads that JSON, or on a
 * first run or an older cache version wipes it along with the bitmap, event and thumbnail caches.
 * retrieveCameraSettings and updateSettingOnServer go through VueClient and, on success, replace
 * or edit the in-memory entries, after which saveCameraSettings rewrites the whole map to
 * preferences. getTimeZoneValueForCamera and isUploadEnabledForCamera only read the cached lists.
 * initialize must run before sharedInstance, which throws otherwise.
 */
package com.cydenia.vue.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydenia.vue.util.VueSaveBitmapUtil;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.response.GetCameraSettingsResponse;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;
import com.cydenia.vuesdk.model.setting.VueSetting;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraSettingsCache {
    public static final String TAG = CameraSettingsCache.class.getSimpleName();
    private static final boolean DEBUG = true;

    private static final String CAMERA_SETTINGS_CACHE_PREFERENCES = "cam_settings_cache_preferences";
    private static final String KEY_CAMERA_SETTINGS_CACHE = "cam_settings";
    private static final String KEY_CACHE_VERSION = "key_settings_verion";
    /**
     * Stored under KEY_CACHE_VERSION; raising it, say to 2.0, makes a stored 1.0 compare lower in
     * loadCameraSettings, so the saved cache is discarded on the next start.
     */
    private static final float CACHE_VERSION = 1.0f;


    private static CameraSettingsCache sCameraSettingsCache;
    /**
     * Guards every read and write of mCameraSettingsMap after construction; the preferences write
     * in saveCameraSettings happens outside it.
     */
    private final Object mCameraSettingsMapLock = new Object();
    private HashMap<String, ArrayList<VueSetting>> mCameraSettingsMap;
    private Gson mGson;
    private Context mContext;

    private CameraSettingsCache(Context context) {
        mContext = context;
        mGson = new Gson();
        loadCameraSettings();
    }

    public static void initialize(Context context) {
        sCameraSettingsCache = new CameraSettingsCache(context);
    }

    public static CameraSettingsCache sharedInstance() {
        if (sCameraSettingsCache == null) {
            throw new RuntimeException("CameraSettingsCache must be initialized from the Application class of this application");
        }

        return sCameraSettingsCache;
    }

    /**
     * Returns the state of the first setting whose identifier is "timeZone", or null when the
     * camera has no cached list or no such setting.
     */
    public String getTimeZoneValueForCamera(String cameraId) {
        synchronized (mCameraSettingsMapLock) {
            if (mCameraSettingsMap.containsKey(cameraId)) {
                ArrayList<VueSetting> cameraSettings = mCameraSettingsMap.get(cameraId);
                for (VueSetting eachSetting : cameraSettings) {
                    if (eachSetting.identifier.equals("timeZone")) {
                        return eachSetting.state;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs when the stored version is missing or older: it blanks the saved JSON, records the
     * current version and empties the related image and event caches, so nothing saved under an
     * older format is read back.
     */
    private void clearPreviousCache() {
        SharedPreferences cameraSettingsPreference = mContext.getSharedPreferences(CAMERA_SETTINGS_CACHE_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor cameraSettingsEditor = cameraSettingsPreference.edit();

        // Clear previous settings cache
        cameraSettingsEditor.putString(KEY_CAMERA_SETTINGS_CACHE, null);

        // Put current cache version
        cameraSettingsEditor.putFloat(KEY_CACHE_VERSION, CACHE_VERSION);

        // Clear the saved thumbnails and screenshots.
        VueSaveBitmapUtil.sharedInstance().clearSavedBitmaps();

        // Clear all the image caches and events cache.
        EventCache.sharedInstance().clearCache();
        ThumbnailImageCache.sharedInstance().clearCache();
        ThumbnailCache.sharedInstance().clearCache();
        CameraThumbCache.sharedInstance().clearCache();

        // apply() commits the edits in the background, so the null string and new version may not
        // be on disk yet when this returns.
        cameraSettingsEditor.apply();
    }

    private void loadCameraSettings() {

        SharedPreferences cameraSettingsPreference = mContext.getSharedPreferences(CAMERA_SETTINGS_CACHE_PREFERENCES, Context.MODE_PRIVATE);

        String cameraSettingsJson = null;

        // Check versions from saved cache
        float lastVersion = cameraSettingsPreference.getFloat(KEY_CACHE_VERSION, 0.0f);
        // A missing version reads as 0.0, so a first install takes this branch too;
        // cameraSettingsJson then stays null and an empty map is used.
        if ((lastVersion == 0.0f) || (lastVersion < CACHE_VERSION)){
            clearPreviousCache();
        } else {
            // Get the latest settings
            cameraSettingsJson = cameraSettingsPreference.getString(KEY_CAMERA_SETTINGS_CACHE, "");
        }
        if (TextUtils.isEmpty(cameraSettingsJson)) {
            if (DEBUG){
                Log.i(TAG, "loadCameraSettings,  cameraSettingsJson is empty");
            }
            mCameraSettingsMap = new HashMap<>();
        } else {
            if (DEBUG){
                Log.i(TAG, "loadCameraSettings,  cameraSettingsJson is not empty");
            }

            // The TypeToken keeps the generic type at runtime so Gson builds a map of setting
            // lists rather than a map of untyped objects.
            Type type = new TypeToken<HashMap<String, List<VueSetting>>>() {}.getType();
            mCameraSettingsMap = mGson.fromJson(cameraSettingsJson, type);

            if (DEBUG) {
                Log.i(TAG, "loadCameraSettings,  mCameraSettingsMaps size=" + mCameraSettingsMap.size());
            }
        }
    }

    private void saveCameraSettings() {
        if (DEBUG){
            Log.i(TAG, "saveCameraSettings");
        }
        String jsonString;
        // Serializing under the lock gives a consistent snapshot; the whole map is written on
        // every save, so the cost grows with the number of cameras cached.
        synchronized (mCameraSettingsMapLock) {
            jsonString = mGson.toJson(mCameraSettingsMap);
            if (DEBUG){
                Log.i(TAG, "saveCameraSettings, cameraSettingsJson=" + jsonString);
            }
        }
        SharedPreferences cameraSettingsPreference = mContext.getSharedPreferences(CAMERA_SETTINGS_CACHE_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor cameraSettingsEditor = cameraSettingsPreference.edit();
        cameraSettingsEditor.putString(KEY_CAMERA_SETTINGS_CACHE, jsonString);
        cameraSettingsEditor.apply();
    }

    /**
     * Replaces any earlier list for the camera; the list is stored as received, not merged with
     * previous settings.
     */
    private void addSettingsToCache(String cameraId, ArrayList<VueSetting> settingsList) {
        synchronized (mCameraSettingsMapLock) {
            mCameraSettingsMap.put(cameraId, settingsList);
        }

        // Update saved state.
        saveCameraSettings();
    }

    /**
     * The caller's callback runs before the cached value is updated, so code in its onSuccess that
     * reads this cache still sees the old state. On failure the cache is left unchanged, and
     * responseCallback may be null.
     */
    public void updateSettingOnServer(final String cameraId, final VueSetting setting, final VueCallback<VueResponse> responseCallback) {
        // Create a VueCallback for the setting call to the server so that we can update the local settings cache
        // by updating our cache object and saving the current updated state in the app's shared preferences.
        VueCallback<VueResponse> updateResponseCallback = new VueCallback<VueResponse>() {
            @Override
            protected void onSuccessAction(VueResponse response) {
                // If there's a callback for the response call it.
                if (responseCallback != null) {
                    responseCallback.onSuccess(response);
                }

                // Update the cached setting with the new value.
                updateCachedSettingForCamera(cameraId, setting.identifier, setting.state);
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse) {
                if (responseCallback != null) {
                    responseCallback.onFailure(errorResponse);
                }
            }
        };
        // update setting on the server
        VueClient.sharedInstance().setCameraSetting(cameraId, setting, updateResponseCallback);

    }

    /**
     * Edits the matching setting in place. When the camera has no cached list nothing changes but
     * the map is still saved; an unknown settingName leaves the list as it was.
     */
    private void updateCachedSettingForCamera(String cameraId, String settingName, String settingValue) {
        synchronized (mCameraSettingsMapLock) {
            ArrayList<VueSetting> cameraSettings = mCameraSettingsMap.get(cameraId);

            if (cameraSettings != null) {
                VueSetting theSetting = null;
                for (VueSetting eachSetting : cameraSettings) {
                    if (eachSetting.identifier.equals(settingName)) {
                        theSetting = eachSetting;
                        break;
                    }
                }
                if (theSetting != null) {
                    theSetting.state = settingValue;
                }

                // re-insert the cameras list to save the changes to the cache.
                mCameraSettingsMap.put(cameraId, cameraSettings);
            }
        }
        // Update saved state.
        saveCameraSettings();
    }

    /**
     * Upload is off only when a cached uploadMode setting has state "0"; any other state, such as
     * "1", or no cached list or setting, gives true.
     */
    public boolean isUploadEnabledForCamera(String cameraId) {
        synchronized (mCameraSettingsMapLock) {
            ArrayList<VueSetting> cameraSettings = mCameraSettingsMap.get(cameraId);

            if (cameraSettings != null) {
                for (VueSetting eachSetting : cameraSettings) {
                    if (eachSetting.identifier.equals("uploadMode")) {
                        return !eachSetting.state.equals("0");
                    }
                }
            }
            return true;
        }
    }

    /**
     * On success with data, the received list replaces the cache entry before the caller is told;
     * a response without data or settings leaves the cache as it was. getSettingsCallback is used
     * without a null check, so callers must pass one.
     */
    public void retrieveCameraSettings(final String cameraId, final VueCallback<GetCameraSettingsResponse> getSettingsCallback) {

        VueCallback<GetCameraSettingsResponse> getCameraSettingsCallback = new VueCallback<GetCameraSettingsResponse>() {
            @Override
            protected void onSuccessAction(GetCameraSettingsResponse response) {
                if (response.data != null && response.data.cameraSettings != null) {
                    addSettingsToCache(cameraId, response.data.cameraSettings);
                }
                // Return the data to the caller.
                getSettingsCallback.onSuccess(response);
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse) {
                getSettingsCallback.onFailure(errorResponse);
            }
        };

        VueClient.sharedInstance().getCameraSettings(cameraId, getCameraSettingsCallback);
    }
}
