/*
 * Decodes base64 JPEG strings, writes them as files in the app's private files directory, and
 * keeps an id-to-file-name map so each image can be found again by its id. The map is held in
 * memory and mirrored as one JSON string in a private SharedPreferences file. That string is read
 * back when the singleton is built and rewritten on each save or clear. initialize must run before
 * sharedInstance, which otherwise throws.
 */
package com.cydenia.vue.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility class to save base64 images to disk once and then reference them by
 * an id. Also if a new image is saved for the same id, delete the previous one.
 */
public class VueSaveBitmapUtil {

    private static final String TAG = VueSaveBitmapUtil.class.getSimpleName();
    /**
     * One string names both the preferences file and the key inside it that holds the JSON map.
     */
    private static final String PREFERENCE_ID_FILE_MAP = "id_file_map";

    private static VueSaveBitmapUtil sVueSaveBitmapUtil;

    Context mContext;
    Gson mGson;
    /**
     * Values are bare file names relative to the app files directory, not full paths;
     * getFilePathForId adds the directory.
     */
    private Map<String, String> mIdFileMap;

    public static void initialize(Context context) {
        // Calling this again builds a new instance and reloads the map from preferences.
        sVueSaveBitmapUtil = new VueSaveBitmapUtil(context);
    }

    private VueSaveBitmapUtil(Context context) {
        mContext = context;
        mGson = new Gson();
        loadMapFromPreferences();
    }

    public static VueSaveBitmapUtil sharedInstance() {
        if (sVueSaveBitmapUtil == null) {
            throw new RuntimeException("VueSaveBitmapUtil must be initialized before use.");
        }

        return sVueSaveBitmapUtil;
    }

    private void loadMapFromPreferences() {
        // Preference: Map String to String
        SharedPreferences settings =
                mContext.getSharedPreferences(PREFERENCE_ID_FILE_MAP, Context.MODE_PRIVATE);
        final String previousIdFileMap = settings.getString(PREFERENCE_ID_FILE_MAP, "");
        // An absent or empty stored string gives an empty map. Otherwise Gson parses the JSON back
        // into a String-to-String map, using a TypeToken because the generic type is erased at
        // runtime.
        if (!TextUtils.isEmpty(previousIdFileMap)) {
            Type type = new TypeToken<Map<String, String>>(){}.getType();
            mIdFileMap = mGson.fromJson(previousIdFileMap, type);
        } else {
            mIdFileMap = new HashMap<>();
        }
    }

    private void addBitmapToMap(String id, String filePath) {
        String oldPath = mIdFileMap.get(id);
        if (oldPath != null && !oldPath.equals(filePath)) {
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                oldFile.delete();
            }

            mIdFileMap.remove(id);
        }

        mIdFileMap.put(id, filePath);

        // Save to the preference file.
        final String jsonMap = mGson.toJson(mIdFileMap);
        SharedPreferences settings =
                mContext.getSharedPreferences(PREFERENCE_ID_FILE_MAP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFERENCE_ID_FILE_MAP, jsonMap);
        editor.apply();
    }

    // Returns full path of file if present, else null.
    public String getFilePathForId(String id) {
        if (mIdFileMap.containsKey(id)) {
            // Example: id "cam1" stored as "cam1.jpg" gives the files directory path followed by
            // "/cam1.jpg".
            return mContext.getFilesDir() + "/" + mIdFileMap.get(id);
        }

        return null;
    }

    public void saveBase64ImageToDisk(String id, String base64Jpeg) {

        // Empty or null input is only logged; nothing is written or recorded.
        if (TextUtils.isEmpty(base64Jpeg)) {
            Log.e(TAG, "saveBase64ImageToDisk: base64Jpeg cannot be null");
        } else if (TextUtils.isEmpty(id)) {
            Log.e(TAG, "saveBase64ImageToDisk: id cannot be null");
        } else {
            byte[] jpegData = null;
            try {
                jpegData = Base64.decode(base64Jpeg, Base64.DEFAULT);
            } catch (IllegalArgumentException badBase64) {
                // not base64: logged below as a decoding error
            }
            // A null result here also covers input that made decode throw IllegalArgumentException
            // in the block above.
            if (jpegData == null) {
                Log.e(TAG, "saveBase64ImageToDisk: error in decoding String base64Jpeg");
            } else {
                try {
                    // The file name comes straight from the id, so saving the same id again opens
                    // the same file, and MODE_PRIVATE overwrites it.
                    String fileName = id + ".jpg";
                    // The stream is closed either way; if the write throws, the map is not
                    // updated.
                    FileOutputStream fOut = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
                    BufferedOutputStream bos = new BufferedOutputStream(fOut);
                    try {
                        bos.write(jpegData);
                        bos.flush();
                    } finally {
                        bos.close();
                    }

                    addBitmapToMap(id, fileName);
                } catch (IOException ioex) {
                    Log.e(TAG, "saveBase64ImageToDisk: error saving image to disk: " + ioex.getMessage());
                }
            }
        }
    }

    public void clearSavedBitmaps() {

        Iterator<Map.Entry<String, String>> mapIterator = mIdFileMap.entrySet().iterator();
        while (mapIterator.hasNext()) {
            Map.Entry<String, String> eachEntry = mapIterator.next();

            // Paths are built from the map, so only files recorded there are deleted.
            String filePath = getFilePathForId(eachEntry.getKey());

            if (filePath != null) {
                File fileToDelete = new File(filePath);
                if (fileToDelete.exists()) {
                    fileToDelete.delete();
                }
            }
        }

        // The preference is cleared with the in-memory map, so the old JSON does not come back on
        // the next load.
        mIdFileMap.clear();
        mContext.getSharedPreferences(PREFERENCE_ID_FILE_MAP, Context.MODE_PRIVATE).edit()
                .remove(PREFERENCE_ID_FILE_MAP).apply();
    }
}
