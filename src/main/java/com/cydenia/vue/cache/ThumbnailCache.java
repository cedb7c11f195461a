/*
 * Keeps a list of thumbnail media items for each camera id in memory, sorted by time, and stores
 * each list in shared preferences as JSON so it survives restarts. initialize builds the single
 * instance: it loads every camera's list, drops items older than three days and rewrites the lists
 * if anything was dropped; sharedInstance then returns that instance. Items arrive through
 * addThumbnail, either directly or when retrieveThumbForActivity falls back to a network fetch.
 * addThumbnail changes memory only, so callers persist a camera's list with
 * saveThumbnailsForCameraId. After loading, all access to the map goes through mThumbnailLock, and
 * readers copy a list under the lock and search the copy outside it.
 */
package com.cydenia.vue.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydenia.vue.model.P2PActivity;
import com.cydenia.vue.util.FormattingUtil;
import com.cydenia.vue.util.SearchUtil;
import com.cydenia.vue.util.ThreadUtil;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.VueMediaItem;
import com.cydenia.vuesdk.model.response.GetMediaResponse;
import com.cydenia.vuesdk.model.response.VueErrorResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThumbnailCache {

    public static final String TAG = ThumbnailCache.class.getSimpleName();
    private static final boolean DEBUG = true;

    private static final String THUMBNAIL_CACHE_PREFERENCES = "thumbnail_cache_preferences";
    private static final String KEY_CAMERA_IDS = "camera_ids";
    /**
     * Prefix for each camera's own preferences key; the camera id is appended, so camera "7" is
     * stored under "thumbnails_id_7".
     */
    private static final String KEY_THUMBNAIL_CACHE = "thumbnails_id_";

    // Max duration will be 3 days
    private static final long PERSISTENT_CACHE_DURATION_SECONDS = 3 * 24 * 60 * 60;
    /**
     * Shortest window, in seconds, asked of the server; an activity lasting 30 s still requests 60
     * s.
     */
    private static final long MIN_DURATION = 60;

    /**
     * Replaced on every initialize call; null until the first one.
     */
    private static ThumbnailCache sThumbnailCache;

    /**
     * Guards mCameraThumbnails and every list inside it once the constructor has returned.
     */
    private final Object mThumbnailLock = new Object();
    /**
     * Camera id to items; addThumbnail keeps each list ascending by utcTime (seconds), while lists
     * loaded from preferences keep the order they were saved in.
     */
    private HashMap<String, ArrayList<VueMediaItem>> mCameraThumbnails;
    private Context mContext;
    private Gson mGson;

    /**
     * Loads synchronously on the calling thread, so the first construction reads preferences
     * before returning.
     */
    private ThumbnailCache(Context context) {
        mContext = context;
        mGson = new Gson();
        loadThumbnails();
    }

    /**
     * Each call builds a fresh instance from preferences, so in-memory items that were never saved
     * are lost.
     */
    public static void initialize(Context context) {
        sThumbnailCache = new ThumbnailCache(context);
    }

    public static ThumbnailCache sharedInstance() {
        if (sThumbnailCache == null) {
            throw new RuntimeException("ThumbnailCache must be initialized from the Application class of this application");
        }
        return sThumbnailCache;
    }

    @SuppressWarnings("unchecked")
    private void loadThumbnails() {
        if (DEBUG) {
            Log.i(TAG, "loadThumbnails called");
        }
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(THUMBNAIL_CACHE_PREFERENCES, Context.MODE_PRIVATE);
        // An absent key yields "", which leaves the map empty on a first launch.
        String existingCameraIds = sharedPreferences.getString(KEY_CAMERA_IDS, "");
        ArrayList<String> cameraIdList = null;
        if (!TextUtils.isEmpty(existingCameraIds)) {
            Type cameraIdType = new TypeToken<List<String>>() {
            }.getType();
            cameraIdList = mGson.fromJson(existingCameraIds, cameraIdType);
        }

        // Rebuilt from scratch; an id listed without a stored list still gets an empty list.
        mCameraThumbnails = new HashMap<>();
        if (cameraIdList != null) {
            for (String eachCameraId : cameraIdList) {
                if (DEBUG) {
                    Log.i(TAG, "loadThumbnails,  eachCameraId:" + eachCameraId + "   "
                            + "loading from key:" + KEY_THUMBNAIL_CACHE + eachCameraId);
                }
                String existingCameraMediaItem = sharedPreferences.getString(KEY_THUMBNAIL_CACHE + eachCameraId, "");
                if (TextUtils.isEmpty(existingCameraMediaItem)) {
                    mCameraThumbnails.put(eachCameraId, new ArrayList<VueMediaItem>());
                } else {
                    Type vueMediaItemListType = new TypeToken<List<VueMediaItem>>() {
                    }.getType();
                    // Gson builds the list from the stored JSON array, so the items come back in
                    // the order they were saved.
                    ArrayList<VueMediaItem> savedVueMediaItems = mGson.fromJson(existingCameraMediaItem, vueMediaItemListType);
                    if (DEBUG) {
                        Log.i(TAG, "loadThumbnails,  foundCameraMediaItems,  size=" + savedVueMediaItems.size());
                    }
                    mCameraThumbnails.put(eachCameraId, savedVueMediaItems);
                }
            }
        }
        // Pruning runs before the instance is published, so no lock is needed; if anything was
        // removed, every camera is rewritten, including unchanged ones, each on its own thread.
        if (cleanOldThumbnails()) {
            // Save the new map to preferences - we have removed some objects that were old
            for (Map.Entry<String, ArrayList<VueMediaItem>> pair : mCameraThumbnails.entrySet()) {
                saveThumbnailsForCameraId(pair.getKey());
            }
        }
    }

    /**
     * Returns at once and does the work on a new thread; a null or empty id is ignored, and an
     * unknown id is stored as an empty JSON array.
     */
    public void saveThumbnailsForCameraId(final String cameraId) {
        if (!TextUtils.isEmpty(cameraId)) {
            if (DEBUG) {
                Log.i(TAG, "saveThumbnails called for cameraId=" + cameraId);
            }
            ThreadUtil.executeOnNewThread(new Runnable() {
                @Override
                public void run() {
                    List<VueMediaItem> thumbListCopy;
                    // The lock is held until apply(), so the id set is read while no other thread
                    // changes the map, and saves reach preferences in the order of their snapshots.
                    synchronized (mThumbnailLock) {
                        // Null when the id was never added or the cache was cleared; the copy then
                        // stays empty and "[]" is written.
                        ArrayList<VueMediaItem> cameraThumbnails = mCameraThumbnails.get(cameraId);
                        // Creates a copy that we can ensure won't be modified
                        thumbListCopy = new ArrayList<>();
                        if (cameraThumbnails != null && cameraThumbnails.size() > 0) {
                            thumbListCopy.addAll(cameraThumbnails);
                        }
                        if (DEBUG) {
                            Log.i(TAG, "saveThumbnails,  thumbListCopy size=" + thumbListCopy.size());
                        }
                        String thumbnailsString = mGson.toJson(thumbListCopy);
                        SharedPreferences sharedPreferences = mContext.getSharedPreferences(THUMBNAIL_CACHE_PREFERENCES, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        if (DEBUG) {
                            Log.i(TAG, "saveThumbnails,  saving to key:" + KEY_THUMBNAIL_CACHE + cameraId);
                        }
                        editor.putString(KEY_THUMBNAIL_CACHE + cameraId, thumbnailsString);
                        // Save the set of camera Ids
                        Set<String> cameraIdSet = mCameraThumbnails.keySet();
                        String cameraIdsString = mGson.toJson(cameraIdSet);
                        editor.putString(KEY_CAMERA_IDS, cameraIdsString);
                        // apply() updates the in-memory preferences at once and writes to disk
                        // asynchronously, so holding the lock here stays cheap.
                        editor.apply();
                    }
                }
            });
        }
    }

    /**
     * Inserts in time order and changes memory only. For example, with times [10, 20, 30], a new
     * item at 25 stops at index 2 and goes between 20 and 30, while a new item at 20 replaces the
     * one at index 1.
     */
    public void addThumbnail(VueMediaItem thumbnail) {
        boolean existingThumbnail = false;
        int insertIndex = 0;
        synchronized (mThumbnailLock) {
            ArrayList<VueMediaItem> foundCameraThumbnails = mCameraThumbnails.get(thumbnail.cameraId);
            if (foundCameraThumbnails == null) {
                foundCameraThumbnails = new ArrayList<>();
                mCameraThumbnails.put(thumbnail.cameraId, foundCameraThumbnails);
            }
            // A thumbnail with the same time as an existing one replaces it
            for (VueMediaItem eachThumbnail : foundCameraThumbnails) {
                // On an equal time the loop stops before incrementing, so insertIndex points at
                // the item being replaced.
                if (thumbnail.utcTime == eachThumbnail.utcTime) {
                    existingThumbnail = true;
                    break;
                } else if (thumbnail.utcTime < eachThumbnail.utcTime) {
                    break;
                }
                ++insertIndex;
            }
            if (existingThumbnail) {
                // Removing and then adding at the same index swaps the old item for the new one
                // without changing the list's length or order.
                foundCameraThumbnails.remove(insertIndex);
            }
            // We keep the event list in sorted order
            foundCameraThumbnails.add(insertIndex, thumbnail);
        }
    }

    /**
     * Returns null when the camera has no list or the search index falls outside the copied array.
     */
    public VueMediaItem getClosestThumbToTimeForCamera(String cameraId, long utcTime) {
        VueMediaItem[] cameraVueMediaItems = null;
        synchronized (mThumbnailLock) {
            ArrayList<VueMediaItem> foundCameraThumbnails = mCameraThumbnails.get(cameraId);
            if (foundCameraThumbnails != null) {
                // The array is copied under the lock, so the search outside it sees a stable
                // snapshot even while addThumbnail runs.
                cameraVueMediaItems = foundCameraThumbnails.toArray(new VueMediaItem[foundCameraThumbnails.size()]);
            }
        }
        if (cameraVueMediaItems != null) {
            int index = SearchUtil.getClosestMediaItemToTime(cameraVueMediaItems, utcTime);
            if (index >= 0 && index < cameraVueMediaItems.length) {
                return cameraVueMediaItems[index];
            }
        }
        return null;
    }

    /**
     * Answers from the cache when a stored item falls inside the activity's time span, unless
     * forceOverride is set; otherwise it asks the server for one thumbnail and caches the first
     * item returned.
     */
    public void retrieveThumbForActivity(final P2PActivity activity, final VueCallback<GetMediaResponse> callback,
                                         boolean forceOverride) {
        // Times are in seconds (they are multiplied by 1000 for formatting). For example, start
        // 1000 and end 1030 give a center of 1015.
        long centerTime = activity.startTime + ((activity.endTime - activity.startTime) / 2);
        // With start 1000 and end 1030 the span is 30, so the duration becomes 60.
        long duration = Math.max(MIN_DURATION, activity.endTime - activity.startTime);
        if (DEBUG) {
            Log.i(TAG, "retrieveThumbForActivity,  centerTime=" + FormattingUtil.utcTimeAsDateString(centerTime * 1000)
                    + " " + FormattingUtil.utcTimeAsTimeString(centerTime * 1000));
        }
        // We will first try to find a matching thumbnail in the cache
        if (!forceOverride) {
            VueMediaItem[] cameraVueMediaItems = null;
            synchronized (mThumbnailLock) {
                ArrayList<VueMediaItem> foundCameraThumbnails = mCameraThumbnails.get(activity.cameraId);
                if (foundCameraThumbnails != null) {
                    cameraVueMediaItems = foundCameraThumbnails.toArray(new VueMediaItem[foundCameraThumbnails.size()]);
                }
            }
            int index = SearchUtil.getClosestMediaItemToTime(cameraVueMediaItems, centerTime);
            if (DEBUG) {
                Log.i(TAG, "retrieveThumbForActivity,  closestIndex=" + index);
            }
            // The cached item is only used if it lies within [startTime, endTime]; the closest
            // item to the center can still fall outside the activity.
            if (index >= 0 && cameraVueMediaItems != null && index < cameraVueMediaItems.length) {
                VueMediaItem closestMediaItem = cameraVueMediaItems[index];
                // Make sure that the thumb returned is inside the timing for the event
                if (closestMediaItem.utcTime >= activity.startTime &&
                        closestMediaItem.utcTime <= activity.endTime) {
                    // The response has the same shape as a server reply with one media item, and
                    // the callback runs synchronously on the caller's thread.
                    GetMediaResponse getMediaResponse = new GetMediaResponse();
                    getMediaResponse.data = new GetMediaResponse.Data();
                    ArrayList<VueMediaItem> mediaItems = new ArrayList<VueMediaItem>();
                    mediaItems.add(closestMediaItem);
                    getMediaResponse.data.media = mediaItems;
                    if (DEBUG) {
                        Log.i(TAG, "retrieveThumbForActivity,  got media item from cache");
                    }
                    callback.onSuccess(getMediaResponse);
                    return;
                }
            }
        }
        // Wraps the caller's callback so the first returned item is added to memory before the
        // caller sees the response; it is not saved to preferences here.
        VueCallback<GetMediaResponse> getMediaCallback = new VueCallback<GetMediaResponse>() {
            @Override
            public void onSuccessAction(GetMediaResponse getMediaResponse) {
                if (DEBUG) {
                    Log.i(TAG, "retrieveMediaItem,  onSuccessAction");
                }
                if (getMediaResponse.data != null
                        && getMediaResponse.data.media != null
                        && getMediaResponse.data.media.size() > 0) {
                    addThumbnail(getMediaResponse.data.media.get(0));
                }
                callback.onSuccess(getMediaResponse);
            }

            @Override
            public void onFailedAction(VueErrorResponse errorResponse) {
                if (DEBUG) {
                    Log.i(TAG, "retrieveMediaItem,  FailedAction");
                }
                callback.onFailure(errorResponse);
            }
        };
        // The request starts at the activity's start time, not its center, and covers the computed
        // duration.
        VueClient.sharedInstance().getMedia(activity.cameraId, "thumbnail", activity.startTime, duration,
                1, 0, getMediaCallback);
    }

    /**
     * Removes every item older than now minus 259,200 seconds (three days) and reports whether any
     * were removed. It takes no lock and is only called while loading.
     */
    private boolean cleanOldThumbnails() {
        boolean removedThumbnails = false;

        long currentTimeSeconds = new Date().getTime() / 1000;
        long removeThumbnailsBeforeTime = currentTimeSeconds - PERSISTENT_CACHE_DURATION_SECONDS;

        for (Map.Entry<String, ArrayList<VueMediaItem>> pair : mCameraThumbnails.entrySet()) {
            ArrayList<VueMediaItem> cameraThumbnails = pair.getValue();
            if (cameraThumbnails != null && cameraThumbnails.size() > 0) {
                for (int i = 0; i < cameraThumbnails.size(); i++) {
                    VueMediaItem eachThumbnail = cameraThumbnails.get(i);
                    if (eachThumbnail.utcTime < removeThumbnailsBeforeTime) {
                        removedThumbnails = true;
                        // For example, if items 0 and 1 are both old, removing 0 shifts item 1
                        // down to index 0, and the decrement makes the next pass look at index 0
                        // again.
                        cameraThumbnails.remove(i);
                        // have to decrement here
                        i--;
                    }
                }
            }
        }
        return removedThumbnails;
    }

    /**
     * Empties memory only; preferences keep their values until a later save, which then writes the
     * reduced id set.
     */
    public void clearCache() {
        synchronized (mThumbnailLock) {
            mCameraThumbnails.clear();
        }
    }

}
