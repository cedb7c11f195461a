/*
 * Downloads a camera's recorded video for a time window as a batch of parts and joins the parts
 * into one mp4. A shared instance fetches the media items for the window and picks the run of
 * items that overlaps it. It then builds one DownloadManager request for each item that has a
 * storage URL. A batch's requests wait in mDownloadRequests, keyed by the batch's start timestamp,
 * and are enqueued one at a time: each completion, caught by that request's own receiver, enqueues
 * the next. Once none are left, the part names held in mCombineFiles under the same key are
 * concatenated, the parts are deleted and a finished event goes on the bus.
 */
package com.cydenia.vue.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.cydenia.tekniqueav.VideoUtil;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.busnotifications.VideoDownloadFinishedEvent;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.VueMediaItem;
import com.cydenia.vuesdk.model.response.GetMediaResponse;
import com.cydenia.vuesdk.model.response.VueErrorResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class VideoDownloadUtil {

    private static final String TAG = VideoDownloadUtil.class.getSimpleName();
    private static final boolean DEBUG = true;
    /**
     * Null until initialize runs, so sharedInstance returns null before that.
     */
    private static VideoDownloadUtil sVideoDownloadUtil;
    /**
     * Wait before joining after the last part completes.
     */
    private static final int VIDEO_COMBINE_DELAY_MILLIS = 3000;
    /**
     * Wait after joining before the part files are deleted.
     */
    private static final int VIDEO_DELETE_DELAY_MILLIS = 5000;

    private Context mContext;
    /**
     * Replaced on every downloadVideoForCamera call.
     */
    private P2PActivityVideoPlayerHelper mMediaItemHelper;
    // Map to hold all download requests for all download events
    private HashMap<Long, ArrayList<DownloadManager.Request>> mDownloadRequests;
    // For all files that are downloaded, if a download video event will be successfully combined
    // into one file, hold the file names in this map by the timestamp of the download video event
    private ConcurrentHashMap<Long, ArrayList<String>> mCombineFiles;


    /**
     * Each call replaces the shared instance with a new one that has empty batch maps.
     */
    public static void initialize(Context context) {
        sVideoDownloadUtil = new VideoDownloadUtil(context);
    }

    private VideoDownloadUtil(Context context) {
        mContext = context;
        mCombineFiles = new ConcurrentHashMap<Long, ArrayList<String>>();
        mDownloadRequests = new HashMap<Long, ArrayList<DownloadManager.Request> > ();
    }

    public static VideoDownloadUtil sharedInstance() {
        return sVideoDownloadUtil;
    }

    /**
     * Item utcTime is compared directly with startTime, and startTime plus duration, so both
     * arguments use utcTime's unit, while item duration is divided by 1000 first.
     */
    public void downloadVideoForCamera(final VueBaseFragment vueFragment, final String cameraId, final long startTime, final long duration) {
        mMediaItemHelper = new P2PActivityVideoPlayerHelper(vueFragment);
        VueCallback<GetMediaResponse> getVideoMediaItemsCallback = new VueCallback<GetMediaResponse>() {
            @Override
            protected void onSuccessAction(GetMediaResponse getMediaResponse) {
                // The callback removes itself on both success and failure, so the fragment stops
                // holding it once the request ends.
                vueFragment.removeVueCallback(this);
                if (getMediaResponse != null && getMediaResponse.data != null) {
                    ArrayList<VueMediaItem> mediaItems = getMediaResponse.data.media;
                    if (mediaItems != null) {
                        // startIndex counts the leading items that end at or before startTime.
                        // endIndex counts items until an item after the start begins past
                        // startTime plus duration. Example: items at 0, 10, 20 and 30, each
                        // lasting 10000, with startTime 15 and duration 10, give startIndex 1 and
                        // endIndex 3, which selects the items at 10 and 20.
                        int startIndex = 0;
                        int endIndex = 0;
                        boolean foundStart = false;
                        for (VueMediaItem eachMediaItem : mediaItems) {

                            if (!foundStart) {
                                if ((eachMediaItem.utcTime + eachMediaItem.duration / 1000) > startTime) {
                                    foundStart = true;
                                } else {
                                    startIndex +=1;
                                }
                            }
                            if (foundStart && eachMediaItem.utcTime > (startTime + duration)) {
                                break;
                            }
                            endIndex += 1;
                        }
                        // If no item ends after startTime, the last item alone is taken. If the
                        // list is empty, startIndex drops to -1 and the bounds check below skips
                        // the download.
                        if (startIndex == mediaItems.size()) {
                            startIndex -=1;
                        }
                        if (startIndex >= 0 && startIndex < mediaItems.size()
                                && endIndex >=0 && endIndex <= mediaItems.size()) {
                            downloadVideoForMediaItems(mediaItems.subList(startIndex, endIndex));
                        }
                    } else {
                        Log.i(TAG, "No media items");
                    }
                }
            }

            @Override
            protected void onFailedAction(VueErrorResponse errorResponse) {
                vueFragment.removeVueCallback(this);
                Log.e(TAG,"Failed to get media for video download: " + errorResponse.errorMessage);
            }
        };

        // Registered with the fragment before the request is made.
        vueFragment.addVueCallback(getVideoMediaItemsCallback);
        mMediaItemHelper.retrieveMediaItemsForTime(cameraId, startTime, duration, getVideoMediaItemsCallback);
    }

    /**
     * The time of the call, in milliseconds, keys both batch maps and names the batch's folder
     * under Downloads.
     */
    private void downloadVideoForMediaItems(final List<VueMediaItem> mediaItems) {
        final long downloadStartTime = new Date().getTime();

        int partCount = 0;
        // Sort the media items by time
        Collections.sort(mediaItems, new Comparator<VueMediaItem>() {
            @Override
            public int compare(VueMediaItem lhsItem, VueMediaItem rhsItem) {
                // Requests are made in this order and part numbers follow it. Because the sort
                // runs on a subList view, it also reorders that range of the response's list.
                return (int)(lhsItem.utcTime - rhsItem.utcTime);
            }
        });

        // List to store the filename of each part of video that has a download url
        ArrayList<String> filenameList = new ArrayList<String>();
        // List of filenames that will be combined into one file once all parts are downloaded
        ArrayList<String> combineList = new ArrayList<String>();

        // combineFilesIntoOne rebuilds this same folder name from downloadStartTime.
        String destExtDir = "vue" + downloadStartTime;
        File destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + destExtDir);
        if (!destDir.exists()){
            destDir.mkdir();
        }

        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so January gives 0.
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        ArrayList<DownloadManager.Request> downloadRequests = new ArrayList<DownloadManager.Request>();

        for (VueMediaItem eachMediaItem : mediaItems) {
            // Counts every item, including those without a URL, so part numbers in titles and
            // filenames can skip values.
            ++partCount;
            String url = null;
            if (eachMediaItem != null && eachMediaItem.storage != null) {
                url = eachMediaItem.storage.url;
            }
            if (!TextUtils.isEmpty(url)) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setDescription(" ");
                request.setTitle("Downloading Video Part " + partCount);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
                // Day, month, year and item count are fixed for the whole batch, so names in a
                // batch differ only in the final part number. For example, with 4 items, parts 3
                // and 10 would end in _4_3.ts and _4_10.ts, and the length-first sort in the join
                // relies on this.
                String filename = "dlvid_" + day + "_" + month + "_" + year + "_" + mediaItems.size() + "_" + partCount + ".ts";
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destExtDir + "/" + filename);

                combineList.add(filename);

                filenameList.add(filename);
                downloadRequests.add(request);
            }
        }

        // Only set up download requests if the filenameList is not empty
        if (!filenameList.isEmpty()) {
            // If no item had a URL, nothing is stored, so the call below returns false and no
            // finished event is posted.
            mCombineFiles.put(downloadStartTime, combineList);
            mDownloadRequests.put(downloadStartTime, downloadRequests);
        }

        downloadNextRequest(downloadStartTime);
    }

    /**
     * Takes the front request of the batch and enqueues it. Returns true if one was enqueued, and
     * false when the batch has no entry or no requests left; the receiver treats false as the
     * signal to join.
     */
    private boolean downloadNextRequest(long downloadStartTime) {
        boolean requestsRemaining = false;
        ArrayList<DownloadManager.Request> downloadRequests = mDownloadRequests.get(downloadStartTime);

        if (downloadRequests != null && downloadRequests.size() > 0) {
            DownloadManager.Request nextRequest = downloadRequests.get(0);
            downloadRequests.remove(0);

            // Each enqueued request gets its own receiver. That receiver reacts to the completion
            // broadcast of its own download and then unregisters itself.
            FileDownloadBroadcastReceiver fileDloadBroadcastReceiver = new FileDownloadBroadcastReceiver();
            fileDloadBroadcastReceiver.setDownloadStartTime(downloadStartTime);
            // Registered before enqueue so it is listening when the download completes. The id it
            // matches is set right after, from enqueue's return value.
            mContext.registerReceiver(fileDloadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));


            DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            fileDloadBroadcastReceiver.setDownloadId(manager.enqueue(nextRequest));
            requestsRemaining = true;
        }
        return requestsRemaining;
    }

    /**
     * Runs on a new thread after VIDEO_COMBINE_DELAY_MILLIS.
     */
    private void combineFilesIntoOne(final long downloadStartTime) {
        if (DEBUG) Log.i(TAG,"combineFilesIntoOne called");
        ThreadUtil.executeOnNewThreadDelayed(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> filesForSet = mCombineFiles.get(downloadStartTime);
                String destExtDir = "vue" + downloadStartTime;
                final String destFilename = "outfile" + downloadStartTime + ".mp4";

                File destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + destExtDir + "/");
                if (DEBUG) Log.i(TAG,"DestDirAbsPath = " + destDir.getAbsolutePath());
                // If the batch folder is missing, this returns without posting any event.
                if (!destDir.isDirectory()) {
                    if (DEBUG) Log.i(TAG,"DestDir NOT Directory");
                    return;
                } else {
                    if (DEBUG) Log.i(TAG,"destDirIsDirectory");
                }

                String[] fileNames = filesForSet.toArray(new String[filesForSet.size()]);
                String[] dirFileNames = destDir.list();
                // The number of entries in the folder must equal the number of expected parts. A
                // missing part or any extra file posts a failure, and the parts and the
                // mCombineFiles entry are left in place.
                if (dirFileNames != null && dirFileNames.length == fileNames.length) {
                    // concatinateFiles takes the parts in array order, so sorting here sets the
                    // order of the joined video. The names of one batch differ only in the part
                    // number, so a shorter name is an earlier part (part 2 before part 10).
                    Arrays.sort(fileNames, new Comparator<String>() {
                        @Override
                        public int compare(String lhsName, String rhsName) {
                            return lhsName.length() != rhsName.length() ? lhsName.length() - rhsName.length() : lhsName.compareTo(rhsName);
                        }
                    });

                    // The joined file is written into the same batch folder as its parts.
                    File destFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + destExtDir + "/" + destFilename);

                    VideoUtil.concatinateFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + destExtDir, fileNames, destFile.getAbsolutePath());
                    // Asks the media scanner to index the joined file.
                    mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));

                    // delete all the other files
                    ThreadUtil.executeOnNewThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Only the part names are deleted, so the joined mp4 stays.
                            for (String eachFilename : fileNames) {
                                File eachFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + destExtDir + "/" + eachFilename);
                                if (eachFile.exists()) {
                                    eachFile.delete();
                                }
                            }
                            // The batch key is dropped only after a successful join.
                            mCombineFiles.remove(downloadStartTime);
                            BusNotificationUtils.sharedInstance().postEvent(new VideoDownloadFinishedEvent(true));
                        }
                    }, VIDEO_DELETE_DELAY_MILLIS);
                } else {
                    BusNotificationUtils.sharedInstance().postEvent(new VideoDownloadFinishedEvent(false));
                }
            }
        }, VIDEO_COMBINE_DELAY_MILLIS);
    }

    /**
     * One instance per enqueued request. It remembers its batch key and download id, and it uses
     * the outer instance's context and methods.
     */
    class FileDownloadBroadcastReceiver extends BroadcastReceiver {

        private long mDownloadStartTime;
        private long mDownloadId;

        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // Completions of other downloads, in this app or another batch, are not this part's.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != mDownloadId) {
                return;
            }
            // Unregistered on its own completion, so it reacts to exactly one download.
            mContext.unregisterReceiver(this);
            // Keeps the chain going. When nothing is left to enqueue, the batch is joined.
            if (!downloadNextRequest(mDownloadStartTime)) {
                combineFilesIntoOne(mDownloadStartTime);
            }
        }

        public void setDownloadStartTime(long downloadStartTime) {
            mDownloadStartTime = downloadStartTime;
        }

        public void setDownloadId(long downloadId) {
            mDownloadId = downloadId;
        }
    }
}
