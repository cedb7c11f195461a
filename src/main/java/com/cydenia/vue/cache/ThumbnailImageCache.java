/*
 * Maps thumbnail media item ids to JPEG files in the app's internal files directory and stores
 * that map as one JSON string in shared preferences. initialize builds the single instance, which
 * loads the map, deletes files older than three days and rewrites the map if any were removed.
 * saveThumbnailImageForThumbnail compresses a bitmap to disk on a background thread and then
 * records it. getThumbImageForId decodes a recorded file on a background thread and reports
 * through a CancelableCallback, dropping the map entry when the file is gone. mThumbnailImageLock
 * guards the map once loading is done.
 */
package com.cydenia.vue.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydenia.vue.model.CancelableCallback;
import com.cydenia.vue.util.ConcurrentUseHelper;
import com.cydenia.vue.util.ThreadUtil;
import com.cydenia.vuesdk.model.VueMediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThumbnailImageCache {

    public static final String TAG = ThumbnailImageCache.class.getSimpleName();
    private static final boolean DEBUG = true;

    // File constants
    private static final String THUMBNAIL_IMAGE_CACHE_PREFERENCES = "thumbnail_image_cache_preferences";
    /**
     * A single key holds the whole id-to-filename map.
     */
    private static final String KEY_THUMBNAIL_IMAGE_CACHE = "thumbnail_images";
    private static final long PERSISTENT_CACHE_DURATION_SECONDS = 3 * 24 * 60 * 60;
    /**
     * 259,200 seconds times 1000 gives 259,200,000 ms, which is compared with file modification
     * ages.
     */
    private static final long PERSISTENT_CACHE_DURATION_MILLIS = PERSISTENT_CACHE_DURATION_SECONDS * 1000;
    private static final int PERSISTENT_CACHE_MAXIMUM_FILE_COUNT = 500;
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes; below this much free space, bitmaps are not written.
     */
    private static final long MINIMUM_AVAILABLE_SPACE = 50 * 1024 * 1024;
    private static final long MIN_DURATION = 60;

    private static ThumbnailImageCache sThumbnailImageCache;

    private final Object mThumbnailImageLock = new Object();
    /**
     * Values are bare file names such as "thumb42.jpg", resolved against getFilesDir().
     */
    private HashMap<Integer, String> mThumbnailImages;
    private Context mContext;
    private Gson mGson;

    private ThumbnailImageCache(Context context) {
        mContext = context;
        mGson = new Gson();
        loadThumbnailImages();
    }

    public static void initialize(Context context) {
        sThumbnailImageCache = new ThumbnailImageCache(context);
    }

    public static ThumbnailImageCache sharedInstance() {
        if (sThumbnailImageCache == null) {
            throw new RuntimeException("ThumbnailImageCache must be initialized from the Application class of this application");
        }
        return sThumbnailImageCache;
    }

    @SuppressWarnings("unchecked")
    private void loadThumbnailImages() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(THUMBNAIL_IMAGE_CACHE_PREFERENCES, Context.MODE_PRIVATE);
        String existingThumbnailImageCache = sharedPreferences.getString(KEY_THUMBNAIL_IMAGE_CACHE, "");
        if (TextUtils.isEmpty(existingThumbnailImageCache)) {
            mThumbnailImages = new HashMap<>();
        } else {
            Type thumbnailImageCacheType = new TypeToken<HashMap<Integer, String>>() {
            }.getType();
            // The TypeToken makes Gson convert the JSON object's string keys back into Integer
            // keys.
            mThumbnailImages = mGson.fromJson(existingThumbnailImageCache, thumbnailImageCacheType);
        }
        // Runs before the instance is published; the map is saved only when a file was actually
        // deleted.
        if (cleanOldFiles()) {
            saveThumbnailImages();
        }
    }

    /**
     * Copies the map under the lock and writes it on a new thread; when the map is empty, nothing
     * is written and the stored value is left as it was.
     */
    public void saveThumbnailImages() {
        ThreadUtil.executeOnNewThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences =
                        mContext.getSharedPreferences(THUMBNAIL_IMAGE_CACHE_PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (mThumbnailImages.size() > 0) {
                    HashMap<Integer, String> saveThumbnailImages = new HashMap<>();
                    // Held until apply(), so saves reach preferences in the order of their copies.
                    synchronized (mThumbnailImageLock) {
                        Iterator iterator = mThumbnailImages.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry pair = (Map.Entry) iterator.next();
                            saveThumbnailImages.put((Integer) pair.getKey(), (String) pair.getValue());
                        }
                        String thumbnailImageString = mGson.toJson(saveThumbnailImages);
                        editor.putString(KEY_THUMBNAIL_IMAGE_CACHE, thumbnailImageString);
                        editor.apply();
                    }
                }
            }
        });

    }

    /**
     * Writes to "thumb<id>.jpg", so id 42 becomes "thumb42.jpg" and a later save for the same id
     * overwrites it. When free space is low, nothing happens.
     */
    public void saveThumbnailImageForThumbnail(final int thumbnailMediaItemId, final Bitmap bitmap) {
        ThreadUtil.executeOnNewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (getAvailableDiskSpace() >= MINIMUM_AVAILABLE_SPACE) {
                        String fileName = "thumb" + thumbnailMediaItemId + ".jpg";
                        FileOutputStream fout = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
                        // openFileOutput has already created or truncated the file, so a recycled
                        // bitmap leaves an empty file behind that is not recorded in the map.
                        if (bitmap.isRecycled()) {
                            fout.close();
                            return;
                        }
                        // The bitmap is marked in use only while it is being compressed; the
                        // finally block clears the mark and closes the stream even if compress
                        // throws.
                        ConcurrentUseHelper.sharedInstance().setBitmapInUse(bitmap);
                        try {
                            // JPEG at quality 90.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
                            fout.flush();
                        } finally {
                            ConcurrentUseHelper.sharedInstance().removeBitmapInUse(bitmap);
                            fout.close();
                        }
                        if (DEBUG) {
                            Log.i(TAG, "saveThumbnailImageForThumnail,  fullPath=" + fileName);
                        }
                        // The map is only updated after the file is closed, so a lookup never
                        // finds a name whose write is still in progress.
                        synchronized (mThumbnailImageLock) {
                            mThumbnailImages.put(thumbnailMediaItemId, fileName);
                        }
                        saveThumbnailImages();
                    }
                } catch (IOException ioex) {
                    // Write errors are only logged; the map is left unchanged and the caller gets
                    // no signal.
                    Log.e(TAG, ioex.getMessage());
                }
            }
        });

    }

    /**
     * Checks the map only, not whether the file is still on disk.
     */
    public boolean doesThumbImageExistForId(int thumbMediaItemId) {
        synchronized (mThumbnailImageLock) {
            return mThumbnailImages.containsKey(thumbMediaItemId);
        }
    }

    public String getImagePathForThumbnailMediaItem(VueMediaItem thumbnail) {
        synchronized (mThumbnailImageLock) {
            return mThumbnailImages.get(thumbnail.id);
        }
    }

    /**
     * With no recorded path, onFailure runs synchronously on the caller's thread; otherwise both
     * outcomes are reported from a background thread.
     */
    public void getThumbImageForId(final int thumbMediaItemId, final CancelableCallback cancelableCallback) {
        String imagePath = null;
        synchronized (mThumbnailImageLock) {
            imagePath = mThumbnailImages.get(thumbMediaItemId);
        }
        if (TextUtils.isEmpty(imagePath)) {
            cancelableCallback.onFailure("No cached image");
            return;
        }
        final String finalImagePath = imagePath;
        ThreadUtil.executeOnNewThread(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    Log.i(TAG, "getThumbImageForId,  imagePath=" + finalImagePath);
                }
                Bitmap resultBitmap = null;
                try {
                    // openFileInput resolves the bare name in the same directory that
                    // openFileOutput wrote to.
                    InputStream is = mContext.openFileInput(finalImagePath);
                    resultBitmap = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (IOException ex) {
                    Log.i(TAG, "Bitmap not found at path: " + ex.getMessage());
                }
                if (resultBitmap != null) {
                    cancelableCallback.onSuccess(resultBitmap);
                } else {
                    // A null bitmap can mean the file is missing or could not be decoded; only a
                    // missing file removes the map entry.
                    checkFileExistenceForId(thumbMediaItemId);
                    cancelableCallback.onFailure("No cached image on drive");
                }
            }
        });
    }

    /**
     * Drops the entry and saves the map when the recorded file no longer exists.
     */
    private void checkFileExistenceForId(int thumbMediaItemId) {
        synchronized (mThumbnailImageLock) {
            String filePath = mThumbnailImages.get(thumbMediaItemId);
            if (DEBUG) {
                Log.i(TAG, "checkFileExistenceForId,   filePath=" + filePath);
            }
            if (!TextUtils.isEmpty(filePath)) {
                File f = new File(mContext.getFilesDir(), filePath);
                if (!f.exists()) {
                    mThumbnailImages.remove(thumbMediaItemId);
                    saveThumbnailImages();
                }
            }
        }
    }

    /**
     * Looks at every file in the internal files directory, not just thumbnails, deletes those last
     * modified more than three days ago and removes the map entries that name them.
     */
    private boolean cleanOldFiles() {
        boolean deletedFiles = false;
        File[] allFiles = getInternalFiles();
        if (allFiles != null && allFiles.length > 0) {
            for (File eachFile : allFiles) {
                if (eachFile.exists()) {
                    long modifiedLastMilliSeconds = new Date().getTime() - eachFile.lastModified();
                    if (modifiedLastMilliSeconds > PERSISTENT_CACHE_DURATION_MILLIS) {
                        String fileName = eachFile.getName();
                        if (eachFile.delete()) {
                            removeFileNameFromMap(fileName);
                            deletedFiles = true;
                        }
                    }
                }
            }
        }
        return deletedFiles;
    }

    private void removeFileNameFromMap(String fileName) {
        synchronized (mThumbnailImageLock) {
            Iterator<Map.Entry<Integer, String>> iterator = mThumbnailImages.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, String> pair = iterator.next();
                String eachValue = pair.getValue();
                // Each id has its own file name, so the first matching entry is the only one and
                // the loop can stop.
                if (eachValue != null && eachValue.equals(fileName)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    private File[] getInternalFiles() {
        File fileDirectory = mContext.getFilesDir();
        return fileDirectory.listFiles();
    }

    /**
     * Free bytes equal block size times available blocks; for example, 4096 × 20,000 = 81,920,000,
     * which is enough to allow a write.
     */
    private long getAvailableDiskSpace() {
        File path = mContext.getFilesDir();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return blockSize * availableBlocks;
    }

    /**
     * Deletes every file whose name contains "thumb", which covers every "thumb<id>.jpg", and
     * empties the map; preferences keep their JSON until saveThumbnailImages next runs.
     */
    public void clearCache() {
        File fileDirectory = mContext.getFilesDir();
        File[] files = fileDirectory.listFiles();
        for (File eachFile : files) {
            if (eachFile.exists() && eachFile.getName().contains("thumb")) {
                eachFile.delete();
            }
        }
        synchronized (mThumbnailImageLock) {
            mThumbnailImages.clear();
        }

    }
}
