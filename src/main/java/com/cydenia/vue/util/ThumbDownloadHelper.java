package com.cydenia.vue.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.cydenia.vue.cache.ThumbnailImageCache;
import com.cydenia.vue.model.ActivityThumb;
import com.cydenia.vue.model.CancelableCallback;
import com.cydenia.vue.model.P2PActivity;
import com.cydenia.vuesdk.model.VueMediaItem;

import java.util.ArrayList;

/**
 * Holds one ActivityThumb per activity and fetches their bitmaps from the thumbnail cache or
 * through Picasso, with a limit on concurrent downloads.
 */
public class ThumbDownloadHelper {
    private static final boolean DEBUG = false;

    private final static String TAG = ThumbDownloadHelper.class.getSimpleName();
    /**
     * Picasso keeps only a weak reference to a Target, so pending targets are held here until they
     * finish.
     */
    ArrayList<Target> mCurrentPicassoTargets;
    public ThumbDownloadListener thumbDownloadListener;

    public interface ThumbDownloadListener {
        void thumbBitmapDownloaded();
        void requestReloadThumbForActivity(P2PActivity activity);
    }


    public ActivityThumb[] activityThumbArray;

    /**
     * Downloads in flight. The limit is 1, or MAX_MULTIPLE_LOADING_IMAGES when loadMultiplePhotos
     * is set.
     */
    public int loadingImageCount;
    public boolean loadMultiplePhotos;
    private static final int MAX_MULTIPLE_LOADING_IMAGES = 3;

    final Object mBitmapDownloadQueueLock = new Object();
    final Object mPicassoTargetLock = new Object();
    ArrayList<ActivityThumb> mBitmapDownloadQueue;

    private Context mContext;

    public ThumbDownloadHelper(Context context) {
        mContext = context;
        mBitmapDownloadQueue = new ArrayList<>();
        mCurrentPicassoTargets = new ArrayList<>();
    }

    /**
     * Recycles thumbnails, drops the array, and clears the queue and the references held for
     * pending loads.
     */
    public void cleanUp() {

        if (activityThumbArray != null) {

            for (ActivityThumb eachActivityThumb : activityThumbArray) {
                if (eachActivityThumb.thumbnail != null && !eachActivityThumb.thumbnail.isRecycled()) {
                    ConcurrentUseHelper.sharedInstance().safeRecycleBitmap(eachActivityThumb.thumbnail);
                }
            }
            activityThumbArray = null;
        }

        synchronized (mPicassoTargetLock) {
            mCurrentPicassoTargets.clear();
        }

        synchronized (mBitmapDownloadQueueLock) {
            mBitmapDownloadQueue.clear();
        }
    }

    public ActivityThumb getActivityThumbForActivity(P2PActivity activity) {
        int index = SearchUtil.getClosestActivityThumbToTime(activityThumbArray, ActivityThumb
                .calculateCenterTimeForActivity(activity));
        return (index >= 0 && index < activityThumbArray.length) ? activityThumbArray[index] : null;
    }

    /**
     * Example: with 3 existing thumbs and 2 new activities, addToStart puts the new ones at 0 to 1
     * and the old at 2 to 4. Otherwise the old stay at 0 to 2 and the new go to 3 to 4. Prepending
     * shifts the indexes that onMediaItemRetrieved expects.
     */
    public void addActivities(ArrayList<P2PActivity> activities, boolean addToStart) {
        // Adds an array of activities, corresponding to the original array of server returned activities.
        // If addToStart, we add into the start of the array instead of the end (as if we are adding a batch
        // of newer activities).

        // Makes a bigger array and copy old array data into new one.
        int newArraySize;
        if (activityThumbArray != null) {
            newArraySize = activityThumbArray.length + activities.size();
        } else {
            newArraySize = activities.size();
        }
        ActivityThumb[] newActivityThumbArray = new ActivityThumb[newArraySize];

        if (activityThumbArray != null) {
            // If adding to start, the old array will be inserted in the newArray after the new activities.
            int thumbArrayOffset = addToStart ? activities.size() : 0;
            for (int index = 0; index < activityThumbArray.length; index++) {
                newActivityThumbArray[thumbArrayOffset + index] = activityThumbArray[index];
            }
        }

        int newActivityOffset = (addToStart ? 0 : (activityThumbArray != null ? activityThumbArray.length : 0));
        for (int index = 0; index < activities.size(); index++) {
            newActivityThumbArray[newActivityOffset + index] = new ActivityThumb(activities.get(index));
        }

        activityThumbArray = newActivityThumbArray;
    }

    /**
     * activityIndex must index the current array. Out-of-range values are logged and ignored.
     */
    public void onMediaItemRetrieved(VueMediaItem mediaItem, int activityIndex) {
        if (mediaItem == null) {
            Log.e(TAG, "onMediaItemRetrieved, mediaItem is NULL");
        } else if (activityIndex >= 0 && activityIndex < activityThumbArray.length) {

            activityThumbArray[activityIndex].setMediaItem(mediaItem);
            checkDownloadBitmapForThumb(activityThumbArray[activityIndex]);

        } else {
            Log.e(TAG, "onMediaItemRetrieved, activityIndex invalid,  activityIndex=" + activityIndex
                    + "  activityThumbArray.length=" + activityThumbArray.length);
        }
    }


    public void checkDownloadBitmapForThumb(final ActivityThumb activityThumb) {

        // First see if we have an actual media item, otherwise we bail.
        if (activityThumb.thumbMediaItem == null || activityThumb.thumbMediaItem.storage == null) {
            return;

        } else if (activityThumb.thumbnail != null) {
            // We already have a bitmap for this thumbnail, nothing to do here
            return;

        } else if (activityThumb.loadingThumb) {
            // The bitmap for this thumbnail is still loading, nothing to do here
            return;
        }


        // Check if we already have a cached image stored for this thumbnail, use it
        if (ThumbnailImageCache.sharedInstance().doesThumbImageExistForId(activityThumb.thumbMediaItem.id)) {
            // loadingThumb is not set on this path; both handlers clear it. A cache failure marks
            // the thumb failed, so no download is tried for it.
            ThumbnailImageCache.sharedInstance().getThumbImageForId(activityThumb.thumbMediaItem.id, new
                    CancelableCallback() {
                        @Override
                        protected void onSuccessAction(Object dataObject) {
                            activityThumb.loadingThumb = false;
                            if (dataObject instanceof Bitmap) {
                                activityThumb.thumbnail = (Bitmap) dataObject;
                                if (thumbDownloadListener != null) {
                                    thumbDownloadListener.thumbBitmapDownloaded();
                                }

                            }
                        }

                        @Override
                        protected void onFailedAction(String errorMessage) {
                            activityThumb.loadingThumb = false;
                            activityThumb.thumbLoadFailed = true;
                        }

                        @Override
                        public void onReconnectedAction() {
                        }

                    });


        } else {
            // This thumb needs to be downloaded, put in queue and process when applicable.
            String downloadUrl = activityThumb.thumbMediaItem.storage.url;

            // Don't queue an empty url, it would just fail.
            if (TextUtils.isEmpty(downloadUrl)) {
                activityThumb.thumbLoadFailed = true;
                return;
            }

            // The contains check keeps a thumb from being queued twice.
            if (!mBitmapDownloadQueue.contains(activityThumb)) {
                synchronized (mBitmapDownloadQueueLock) {
                    mBitmapDownloadQueue.add(activityThumb);
                }
            }

            downloadNextBitmapFromQueue();
        }
    }


    /**
     * Starts a download only when none is running, or when multiple loading is on and fewer than 3
     * are running.
     */
    private void downloadNextBitmapFromQueue() {

        if ((loadingImageCount == 0 || (loadMultiplePhotos && loadingImageCount < MAX_MULTIPLE_LOADING_IMAGES)) && mBitmapDownloadQueue.size() > 0) {

            // Counted before the thumb is taken so that nested calls see the slot as used.
            loadingImageCount++;

            final ActivityThumb activityThumb;
            synchronized (mBitmapDownloadQueueLock) {
                activityThumb = mBitmapDownloadQueue.get(0);
                mBitmapDownloadQueue.remove(0);
            }

            activityThumb.loadingThumb = true;

            Target currentPicassoTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    synchronized (mPicassoTargetLock) {
                        mCurrentPicassoTargets.remove(this);
                    }
                    activityThumb.loadingThumb = false;
                    activityThumb.thumbnail = bitmap;

                    if (thumbDownloadListener != null) {
                        thumbDownloadListener.thumbBitmapDownloaded();
                    }

                    // The slot is freed and the next download started before the bitmap is written
                    // to the cache.
                    loadingImageCount--;
                    downloadNextBitmapFromQueue();

                    // Save to cache so we can reuse it later.
                    ThumbnailImageCache.sharedInstance().saveThumbnailImageForThumbnail(activityThumb
                            .thumbMediaItem.id, activityThumb.thumbnail);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    synchronized (mPicassoTargetLock) {
                        mCurrentPicassoTargets.remove(this);
                    }
                    // thumbLoadFailed is already true only after an earlier failure.
                    boolean recallRequestMessageServer = activityThumb.thumbLoadFailed ? false : true;
                    activityThumb.thumbLoadFailed = true;
                    activityThumb.loadingThumb = false;
                    loadingImageCount--;
                    downloadNextBitmapFromQueue();

                    // Reload is only requested on the first failure.
                    if (thumbDownloadListener != null) {
                        if (recallRequestMessageServer) {
                            if (!activityThumb.activity.isGapActivity()) {
                                // Only reload non-gap thumbs.
                                thumbDownloadListener.requestReloadThumbForActivity(activityThumb.activity);
                            }
                        }
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            synchronized (mPicassoTargetLock) {
                // Keep a reference to the picasso target while it loads; it removes itself when done.
                mCurrentPicassoTargets.add(currentPicassoTarget);
            }

            Picasso.with(mContext).load(activityThumb.thumbMediaItem.storage.url).into
                    (currentPicassoTarget);


            // Keep starting downloads while more may run at once and the queue is not empty.
            while ((loadMultiplePhotos || loadingImageCount == 0) && loadingImageCount < MAX_MULTIPLE_LOADING_IMAGES &&
                    mBitmapDownloadQueue.size() > 0) {
                downloadNextBitmapFromQueue();
            }

        }

    }


}
