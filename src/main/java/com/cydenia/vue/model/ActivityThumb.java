/*
 * Pairs a P2PActivity with a thumbnail. The activity's midpoint time is fixed at construction and
 * used to pick the closest media item. Once a bitmap is loaded, generateBitmapBounds computes a
 * centered crop of it whose aspect ratio matches a target rectangle. Callers set the loading and
 * failure flags.
 */
package com.cydenia.vue.model;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.cydenia.vue.util.SearchUtil;
import com.cydenia.vuesdk.model.VueMediaItem;

public class ActivityThumb {
    public P2PActivity activity;
    public VueMediaItem thumbMediaItem;
    public long centerTime;

    public Bitmap thumbnail;
    public boolean loadingThumb;
    public boolean thumbLoadFailed;
    public Rect bounds;
    public Rect bitmapBounds;

    public ActivityThumb(P2PActivity activity){
        this.activity = activity;
        this.thumbMediaItem = null;
        // Computed once here, so later edits to the activity's start or end times do not move
        // centerTime.
        this.centerTime = calculateCenterTimeForActivity(activity);

        this.thumbnail = null;
        this.loadingThumb = false;
        this.thumbLoadFailed = false;
        this.bounds = new Rect();
        this.bitmapBounds = null;
    }

    public void setMediaItemFromArray(VueMediaItem[] mediaItems){
        // An index of -1 means no match; any out-of-range result leaves the previously chosen
        // media item in place.
        int index = SearchUtil.getClosestMediaItemToTime(mediaItems, centerTime);
        if (index != -1 && index >= 0 && index < mediaItems.length){
            thumbMediaItem = mediaItems[index];
        }
    }

    public void setMediaItem(VueMediaItem mediaItem){
        thumbMediaItem = mediaItem;
    }

    public void generateBitmapBounds(Rect fullRectSize){
        // Without a bitmap or with a zero-width target nothing is computed, and bitmapBounds keeps
        // its earlier value, null at first.
        if (thumbnail == null || fullRectSize.width() == 0){
            return;
        }

        this.bitmapBounds = new Rect();

        //if the bitmap is wider than the screen(relative)
        float xScale = (float) thumbnail.getWidth() / (float) fullRectSize.width();
        // Each scale is bitmap size over target size, so comparing them compares the two aspect
        // ratios.
        float yScale = (float) thumbnail.getHeight() / (float) fullRectSize.height();

        // Wider ratio than the target: keep full height and trim width. With a 200x100 bitmap and
        // a 100x100 rect, xScale 2.0 and yScale 1.0 give scale 0.5, width 100, left 50, right 150.
        if (xScale > yScale) {
            float scale = yScale / xScale;
            bitmapBounds.top = 0;
            bitmapBounds.bottom = thumbnail.getHeight();

            int fullWidth = thumbnail.getWidth();
            int width = Math.round(fullWidth * scale);
            bitmapBounds.left = Math.round((thumbnail.getWidth() - width) / 2.0f);
            bitmapBounds.right = bitmapBounds.left + width;

        } else {
            // Taller or equal ratio keeps full width and trims height evenly: a 100x200 bitmap and
            // a 100x100 rect give scale 0.5, height 100, top 50, bottom 150; equal ratios give
            // scale 1 and the whole bitmap.
            float scale = xScale / yScale;
            bitmapBounds.left = 0;
            bitmapBounds.right = thumbnail.getWidth();

            int fullHeight = thumbnail.getHeight();
            int height = Math.round(fullHeight * scale);

            bitmapBounds.top = Math.round((thumbnail.getHeight() - height) / 2.0f);
            bitmapBounds.bottom = bitmapBounds.top + height;
        }
    }

    public static long calculateCenterTimeForActivity(P2PActivity activity){
        long timeDiff = activity.endTime - activity.startTime;

        // Midpoint rounded to the nearest unit: start 1000 and end 1003 give 1000 + 1.5 = 1001.5,
        // which rounds to 1002.
        long centerTime = Math.round(activity.startTime + Math.round(timeDiff) / 2.0);

        return centerTime;
    }
}
