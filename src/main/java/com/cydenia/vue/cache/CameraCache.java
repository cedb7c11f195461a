/*
 * Holds an in-memory map of cameras keyed by their identifier, with nothing persisted; initialize
 * must run before sharedInstance, which throws otherwise.
 */
package com.cydenia.vue.cache;

import android.content.Context;

import com.cydenia.vuesdk.model.VueCamera;

import java.util.ArrayList;
import java.util.HashMap;

public class CameraCache {
    private static final String TAG = CameraCache.class.getSimpleName();
    Context mContext;

    private HashMap<String, VueCamera> mCamerasById;
    private static CameraCache sCameraCache;

    /**
     * Calling this again replaces the instance and so drops every cached camera.
     */
    public static void initialize(Context context) {
        sCameraCache = new CameraCache(context);
    }

    public static CameraCache sharedInstance() {
        if (sCameraCache == null) {
            throw new RuntimeException("CameraCache must be initialized in the application class");
        }

        return sCameraCache;
    }

    private CameraCache(Context context) {
        mContext = context;
        mCamerasById = new HashMap<>();
    }

    /**
     * A camera whose identifier is already cached replaces the old entry; a null list is ignored.
     */
    public void addCameras(ArrayList<VueCamera> cameras) {
        if (cameras != null) {
            for (VueCamera eachCamera : cameras) {
                mCamerasById.put(eachCamera.identifier, eachCamera);
            }
        }
    }

    /**
     * Changes the cached object in place, so any holder of that VueCamera reference sees the new
     * name; unknown ids are ignored.
     */
    public void updateCameraName(String cameraId, String newName) {
        if (mCamerasById.containsKey(cameraId)) {
            VueCamera camera = mCamerasById.get(cameraId);
            camera.name = newName;
        }
    }

    public void removeCamera(String cameraId) {

        if (mCamerasById.containsKey(cameraId)) {
            mCamerasById.remove(cameraId);
        }
    }

    public int getCameraCount() {
        return mCamerasById.values().size();
    }

    /**
     * Returns a new list, so callers may change it without touching the map; its order follows
     * HashMap iteration and is not specified.
     */
    public ArrayList<VueCamera> getCameras() {
        ArrayList<VueCamera> cameraList = new ArrayList<>();
        cameraList.addAll(mCamerasById.values());
        return cameraList;
    }

    public VueCamera getCameraForId(String id) {
        return mCamerasById.get(id);
    }

    public void clearCache() {
        mCamerasById.clear();
    }
}
