package com.cydenia.vue.util;

import com.cydenia.vue.model.ActivityThumb;
import com.cydenia.vue.model.P2PActivity;
import com.cydenia.vuesdk.model.VueMediaItem;
import com.cydenia.vuesdk.model.VueVideoSegment;

/**
 * Each search assumes its array is sorted by the field it compares; the direction differs between
 * methods, as noted on each one.
 */
public class SearchUtil {

    //////////////////////////////////////////////////////////////
    // Public Statics
    //////////////////////////////////////////////////////////////

    public static double getClosestValueInSortedArray(double[] values, double target){
        if(values == null || values.length == 0){
            return 0;
        }

        int mid;
        double closestValue = values[0];
        double closestDiff = -1;
        // low and high are exclusive bounds, -1 and length, so index 0 and the last index can both
        // still be reached.
        int high = values.length;
        int low = -1;
        boolean finished = false;

        mid = values.length/2;
        while(!finished){
            double diff = Math.abs(values[mid] - target);
            if(closestDiff < 0 || diff < closestDiff){ //keep the closest match
                closestValue = values[mid];
                closestDiff = diff;

                if(diff == 0){
                    //exact match;  we are done here
                    finished = true;
                    continue;
                }
            }

            //Adjust the mid point
            int step;
            if(target > values[mid]){
                low = mid;
                step = (high - mid) / 2;
                mid += step;
            } else {
                high = mid;
                step = (mid - low)/2;
                mid -= step;
            }

            //If there is no step left between the low and high bounds, break
            if(step == 0 || mid <= low || mid >= high){
                finished = true;
            }

        }

        return closestValue;
    }


    /**
     * Moves to higher indexes when searchTime is before startTime, so it expects activities sorted
     * with the newest first.
     */
    public static int getClosestActivityIndexStartProceedingTime(P2PActivity[] activities, long searchTime){
        if(activities == null || activities.length == 0)
            return -1;

        int mid;
        int index = -1;
        long closestDiff = -1;
        int high = activities.length;
        int low = -1;
        boolean finished = false;

        mid = activities.length/2;
        while(!finished){
            long diff = Math.abs(activities[mid].startTime - searchTime);
            if(closestDiff == -1 || diff < closestDiff){ //keep the closest match that starts at or before the search time
                // Only activities that start at or before searchTime are kept as candidates.
                if(activities[mid].startTime <= searchTime){
                    index = mid;
                    closestDiff = diff;

                    if(diff == 0){
                        //exact match;  we are done here
                        break;
                    }
                }
            }

            //Adjust the mid point
            int step;
            if(searchTime < activities[mid].startTime){
                low = mid;
                step = (high - mid) / 2;
                mid += step;
            } else {
                high = mid;
                step = (mid - low)/2;
                mid -= step;
            }

            //If there is no step left between the low and high bounds, break
            if(step == 0 || mid <= low || mid >= high){
                finished = true;
            }
        }

        //If we found an index, return it;  otherwise return the end of the array
        return (index < 0)? activities.length-1:index;
    }

    /**
     * Same newest-first order as the activity search; the <= below makes a later probe with an
     * equal difference replace the earlier one.
     */
    public static int getClosestVideoAvailableSegmentIndexStartProceedingTime(VueVideoSegment[] segments, long searchTime){
        if(segments == null || segments.length == 0)
            return -1;

        int mid;
        int index = -1;
        long closestDiff = -1;
        int high = segments.length;
        int low = -1;
        boolean finished = false;

        mid = segments.length/2;
        while(!finished){
            long diff = Math.abs(segments[mid].startTime - searchTime);
            if(closestDiff == -1 || diff <= closestDiff){ //keep the closest match that starts at or before the search time
                if(segments[mid].startTime <= searchTime){
                    index = mid;
                    closestDiff = diff;

                    if(diff == 0){
                        //exact match;  we are done here
                        break;
                    }
                }
            }

            //Adjust the mid point
            int step;
            if(searchTime < segments[mid].startTime){
                low = mid;
                step = (high - mid) / 2;
                mid += step;
            } else {
                high = mid;
                step = (mid - low)/2;
                mid -= step;
            }

            //If there is no step left between the low and high bounds, break
            if(step == 0 || mid <= low || mid >= high){
                finished = true;
            }
        }

        //If we found an index, return it;  otherwise return the end of the array
        return (index < 0)? segments.length-1:index;
    }

    /**
     * Searches by centerTime with newest-first order; the match may be before or after searchTime.
     */
    public static int getClosestActivityThumbToTime(ActivityThumb[] activityThumbs, long searchTime){
        if(activityThumbs == null || activityThumbs.length == 0)
            return -1;

        int mid;
        int index = -1;
        long closestDiff = -1;
        int high = activityThumbs.length;
        int low = -1;
        boolean finished = false;

        mid = activityThumbs.length/2;
        while(!finished){
            long diff = Math.abs(activityThumbs[mid].centerTime - searchTime);
            if(closestDiff == -1 || diff < closestDiff){ //keep the closest match
                index = mid;
                closestDiff = diff;

                if(diff == 0){
                    //exact match;  we are done here
                    finished = true;
                    continue;
                }
            }

            //Adjust the mid point
            int step;
            if(searchTime < activityThumbs[mid].centerTime){
                low = mid;
                step = (high - mid) / 2;
                mid += step;
            } else {
                high = mid;
                step = (mid - low)/2;
                mid -= step;
            }

            //If there is no step left between the low and high bounds, break
            if(step == 0 || mid <= low || mid >= high){
                finished = true;
            }
        }

        return index;
    }

    /**
     * Unlike the searches above, this one expects utcTime ascending, since it moves to higher
     * indexes when searchTime is greater.
     */
    public static int getClosestMediaItemToTime(VueMediaItem[] mediaItems, long searchTime){
        if(mediaItems == null || mediaItems.length == 0)
            return -1;

        int mid;
        int index = -1;
        long closestDiff = -1;
        int high = mediaItems.length;
        int low = -1;
        boolean finished = false;

        mid = mediaItems.length/2;
        while(!finished){
            long diff = Math.abs(mediaItems[mid].utcTime - searchTime);
            if(closestDiff == -1 || diff < closestDiff){ //keep the closest match
                index = mid;
                closestDiff = diff;

                if(diff == 0){
                    //exact match;  we are done here
                    finished = true;
                    continue;
                }
            }

            //Adjust the mid point
            int step;
            if(searchTime > mediaItems[mid].utcTime){
                low = mid;
                step = (high - mid) / 2;
                mid += step;
            } else {
                high = mid;
                step = (mid - low)/2;
                mid -= step;
            }

            //If there is no step left between the low and high bounds, break
            if(step == 0 || mid <= low || mid >= high){
                finished = true;
            }
        }

        return index;
    }
}
