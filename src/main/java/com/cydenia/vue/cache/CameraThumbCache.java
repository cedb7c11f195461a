/*
 * Keeps a per-camera thumbnail cache: a map from camera identifier to a JPEG file name in the
 * app's files directory, persisted as JSON in private SharedPreferences. One shared instance is
 * built by initialize and must exist before sharedInstance is called. fetchNewCameraThumb polls
 * the thumbnail URL's Last-Modified header on a background thread, downloads the image, stores it
 * through saveCameraThumbnail and hands the bitmap to the callback on the main thread.
 * getStoredThumbForCamera decodes a stored file off the main thread and reports on the main
 * thread. Reads and writes of the map go through mCameraThumbsLock because background threads and
 * the main thread share it.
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
import com.cydenia.vuesdk.model.VueCamera;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class CameraThumbCache {
    private static final String TAG = CameraThumbCache.class.getSimpleName();

    private static final String CAMERA_THUMB_CACHE_PREFERENCES = "camera_thumb_cache";
    private static final String CAMERA_THUMB_CACHE_KEY = "camera_thumbs";

    // This is the minimum number of bytes that the disk must have available for the cache to store new files.
    private static final long MINIMUM_AVAILABLE_SPACE = (1024 * 1024) * 50; // 50 MB.

    /**
     * Set by initialize; a second call replaces it with a new instance that reloads the map from
     * preferences.
     */
    private static CameraThumbCache sCameraThumbCache;
    private final Object mCameraThumbsLock = new Object();

    private Gson mGson;
    private Context mContext;
    /**
     * Values are file names relative to getFilesDir(), as written by saveCameraThumbnail; after
     * construction this is never null.
     */
    private HashMap<String, String> mCameraThumbs;

    public static void initialize(Context context) {
        sCameraThumbCache = new CameraThumbCache(context);
    }

    /**
     * Throws RuntimeException when initialize has not run yet.
     */
    public static CameraThumbCache sharedInstance() {
        if (sCameraThumbCache == null) {
            throw new RuntimeException("CameraThumbCache must be initialized before being used");
        }
        return sCameraThumbCache;
    }

    private CameraThumbCache(Context context) {
        mContext = context;
        mGson = new Gson();
        // Loading leaves the map null when no JSON is stored, so an empty map is created below.
        loadCameraThumbs();

        if (mCameraThumbs == null) {
            mCameraThumbs = new HashMap<>();
        }
    }

    private void loadCameraThumbs() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(CAMERA_THUMB_CACHE_PREFERENCES, Context.MODE_PRIVATE);
        String thumbsJson = sharedPreferences.getString(CAMERA_THUMB_CACHE_KEY, null);

        // The empty-string check also covers the "" that clearCache stores, so a cleared cache
        // loads as no data.
        if (!TextUtils.isEmpty(thumbsJson)) {
           Type mapType = new TypeToken<HashMap<String, String>>(){}.getType();
            mCameraThumbs = mGson.fromJson(thumbsJson, mapType);
        }
    }

    /**
     * Returns the stored file name, not an absolute path, or null when the camera has no entry.
     */
    public String getFilePathForThumb(String cameraId) {
        synchronized (mCameraThumbsLock) {
            return mCameraThumbs.get(cameraId);
        }
    }

    /**
     * The callback always gets onSuccess on the main thread, with null when there is no entry, the
     * file is missing or decoding fails.
     */
    public void getStoredThumbForCamera(String cameraId, final CancelableCallback imageCallback) {
        String imagePath;

        synchronized (mCameraThumbsLock) {
            imagePath = mCameraThumbs.get(cameraId);
        }

        if (TextUtils.isEmpty(imagePath)) {
            ThreadUtil.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    imageCallback.onSuccess(null);
                }
            });
        } else {
            final String fImagePath = imagePath;

            ThreadUtil.executeOnNewThread(new Runnable() {
                @Override
                public void run() {
                    Bitmap resultBitmap = null;

                    File imageFile = new File(fImagePath);
                    // Thumbs are stored by file name inside the app's files directory.
                    if (!imageFile.isAbsolute()) {
                        imageFile = new File(mContext.getFilesDir(), fImagePath);
                    }

                    // A mapped file that no longer exists gives a null bitmap rather than an
                    // error.
                    if (imageFile.exists()) {
                        resultBitmap = BitmapFactory.decodeFile(imageFile.getPath());
                    }

                    final Bitmap fBitmap = resultBitmap;
                    ThreadUtil.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fBitmap != null) {
                                imageCallback.onSuccess(fBitmap);
                            } else {
                                imageCallback.onSuccess(null);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Free bytes are block size times available blocks; for example 4096 × 12800 = 52,428,800
     * bytes, exactly 50 MB, which passes the check in saveCameraThumbnail because it is not less
     * than the minimum.
     */
    private long getAvailableDiskSpace() {
        File path = mContext.getFilesDir();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return blockSize * availableBlocks;
    }

    /**
     * The map is serialized under the lock, and apply writes the preferences asynchronously.
     */
    private void saveCameraThumbs() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(CAMERA_THUMB_CACHE_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String jsonString = null;

        if (mCameraThumbs != null) {
            synchronized (mCameraThumbsLock) {
                jsonString = mGson.toJson(mCameraThumbs);
            }
        }

        if (jsonString != null) {
            editor.putString(CAMERA_THUMB_CACHE_KEY, jsonString);
            editor.apply();
        }
    }

    /**
     * Writes cameraId + ".jpg", replacing any earlier thumb for the same camera; nothing is
     * written when free space is below 50 MB, and I/O failures are logged rather than thrown.
     */
    public void saveCameraThumbnail(String cameraId, Bitmap thumbBitmap) {
        if (getAvailableDiskSpace() < MINIMUM_AVAILABLE_SPACE) {
            Log.e(TAG, "Disk space is below minimum cache space, not caching camera thumb");
        } else {
            try {
                String fileName = cameraId + ".jpg";

                // A recycled bitmap is turned away before openFileOutput creates or truncates the
                // file, so an existing thumb file stays whole.
                if (thumbBitmap.isRecycled()) {
                    return;
                }
                FileOutputStream fout = mContext.openFileOutput(fileName, mContext.MODE_PRIVATE);
                // If the bitmap was recycled between the two checks, the just-opened file is
                // closed and the map is left unchanged.
                if (thumbBitmap.isRecycled()) {
                    fout.close();
                } else {
                    // The bitmap is marked in use while compressing, and unmarked and the file
                    // closed even when flush throws.
                    ConcurrentUseHelper.sharedInstance().setBitmapInUse(thumbBitmap);
                    try {
                        thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                        fout.flush();
                    } finally {
                        ConcurrentUseHelper.sharedInstance().removeBitmapInUse(thumbBitmap);
                        fout.close();
                    }

                    // The map entry is added only after compression finished and the file was
                    // closed without an exception, and it is then persisted.
                    synchronized (mCameraThumbsLock) {
                        mCameraThumbs.put(cameraId, fileName);
                    }

                    saveCameraThumbs();
                }
            } catch (FileNotFoundException fnfe) {
                Log.e(TAG, "Error saving thumb,  FileNotFoundException: " + fnfe.getLocalizedMessage());
            } catch (IOException ioEx) {
                Log.e(TAG, "Error saving thumb,  IOException: " + ioEx.getLocalizedMessage());
            }
        }
    }

    /**
     * The threshold is five seconds before this call; for example, a call at 100000 ms gives
     * 95000, and a Last-Modified of 96000 ends polling after the first one-second wait.
     */
    public void fetchNewCameraThumb(final VueCamera camera, final CancelableCallback callback) {
        final long fetchTime = new Date().getTime();

        ThreadUtil.executeOnNewThread(new Runnable() {
            @Override
            public void run() {
                // Polls up to five times, one second apart, and the image is downloaded after the
                // loop whether or not a newer one was seen.
                for (int checkCount = 0; checkCount < 5; checkCount++) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException iEx) {
                        // An interrupted sleep is logged and polling continues.
                        Log.e(TAG, "Thread.sleep InterruptedException: " + iEx.getLocalizedMessage());
                    }

                    if (checkIsThumbNewerThanTime(camera.thumbnailUrl, (fetchTime - (5 * 1000)))) {
                        break;
                    }
                }

                // A failed download leaves thumbBitmap null, so nothing is cached and the callback
                // receives null.
                Bitmap thumbBitmap = downloadThumbImageFromUrl(camera.thumbnailUrl);
                if (thumbBitmap != null) {
                    saveCameraThumbnail(camera.identifier, thumbBitmap);
                }

                final Bitmap fThumbBitmap = thumbBitmap;
                ThreadUtil.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(fThumbBitmap);
                    }
                });
            }
        });
    }

    /**
     * Returns true only when the response is HTTP 200 and Last-Modified is at or after time;
     * connection and URL errors are logged and give false.
     */
    private boolean checkIsThumbNewerThanTime(String thumbUrl, long time) {
        boolean isNewer = false;

        try {
            URL url = new URL(thumbUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            long dateTimestamp = 0;
            try {
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // A missing or unparsable header yields the default of 10000, which counts as
                    // newer only when time is at most 10000.
                    dateTimestamp = urlConnection.getHeaderFieldDate("Last-Modified", 10000);
                }
            }
            finally {
                urlConnection.disconnect();
            }
            // A non-200 response leaves the timestamp at 0, so it counts as newer only when time
            // is zero or negative.
            if (dateTimestamp >= time) {
                isNewer = true;
            }
        } catch (MalformedURLException mex) {
            Log.e(TAG, "MalformedURLException: " + mex.getLocalizedMessage());
        } catch (IOException ioEx) {
            Log.e(TAG, "IOException: " + ioEx.getLocalizedMessage());
        }

        return isNewer;
    }

    /**
     * Returns null on a non-200 response, a body that BitmapFactory cannot decode, or an I/O
     * error.
     */
    private Bitmap downloadThumbImageFromUrl(String thumbUrl) {
        Bitmap result = null;

        try {
            URL url = new URL(thumbUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    result = BitmapFactory.decodeStream(in);
                }
            }
            finally {
                urlConnection.disconnect();
            }
        } catch (MalformedURLException mex) {
            Log.e(TAG, "MalformedURLException: " + mex.getLocalizedMessage());
        } catch (IOException ioEx) {
            Log.e(TAG, "IOException: " + ioEx.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Runs entirely under the lock so that no put from saveCameraThumbnail can interleave with the
     * deletion.
     */
    public void clearCache() {
        synchronized (mCameraThumbsLock) {
            Iterator it = mCameraThumbs.entrySet().iterator();
            while (it.hasNext()) {
                HashMap.Entry<String, String> pair = (HashMap.Entry<String, String>) it.next();
                String fileName = pair.getValue();

                File eachFile = new File(mContext.getFilesDir() + "/" + fileName);
                if (eachFile.exists()) {
                    eachFile.delete();
                }

                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the entries.
                it.remove();
            }

            SharedPreferences sharedPreferences = mContext.getSharedPreferences(CAMERA_THUMB_CACHE_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Storing "" makes loadCameraThumbs treat the preference as empty on the next start.
            editor.putString(CAMERA_THUMB_CACHE_KEY, "");
            editor.apply();
        }
    }
}
