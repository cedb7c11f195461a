/*
 * Binds activity rows for a RecyclerView, drawing each row from the ActivityThumb array held by
 * ThumbDownloadHelper. Each row shows a start time, one visible layout per event type present, and
 * a thumbnail area. New data comes in through addActivities and onMediaItemRetrieved, which both
 * hand off to the helper. addActivities also resizes mDoneAnis so it has one slot per row, which
 * onBindViewHolder needs, so call it before rows are bound. The helper calls back
 * thumbBitmapDownloaded, which redraws everything, and requestReloadThumbForActivity, which is
 * passed on to Listener. Row taps go to OnActivityItemClickListener.
 */
package com.cydenia.vue.activity.activitylist;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydenia.vue.R;
import com.cydenia.vue.cache.CameraCache;
import com.cydenia.vue.model.ActivityThumb;
import com.cydenia.vue.model.P2PActivity;
import com.cydenia.vue.util.FormattingUtil;
import com.cydenia.vue.util.ThreadUtil;
import com.cydenia.vue.util.ThumbDownloadHelper;
import com.cydenia.vuesdk.VueSDKConstants.VueSDKEventType;
import com.cydenia.vuesdk.model.VueCamera;
import com.cydenia.vuesdk.model.VueMediaItem;

import java.util.ArrayList;

public class ActivityListAdapter extends RecyclerView.Adapter<ActivityListAdapter.ViewHolder> implements ThumbDownloadHelper.ThumbDownloadListener {
    
    private static final String TAG = ActivityListAdapter.class.getSimpleName();

    private Activity mActivity;

    private ThumbDownloadHelper mThumbDownloadHelper;
    /**
     * One flag per row, parallel to the helper's activityThumbArray and indexed by adapter
     * position.
     */
    private boolean[] mDoneAnis;
    private String mTimeZone;
    private OnActivityItemClickListener mOnActivityItemClickListener;
    private Listener mListener;

    /**
     * Caches the views of one row; the per-event arrays are indexed by each event type's int
     * value.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        View mBaseView;
        RelativeLayout mAnimView;
        TextView mTimeTextView;
        RelativeLayout[] mEventLayouts;
        TextView[] mEventCameraNameTextViews;
        View mThumbBackView;
        ImageView mThumbImageView;
        ProgressBar mThumbLoadingProgressBar;

        public ViewHolder(View vi) {
            super(vi);
            // These arrays have two fewer slots than there are event types. The eight types filled
            // in below index them by getIntValue, so each of those values must be less than this
            // length.
            mEventLayouts = new RelativeLayout[VueSDKEventType.values().length - 2];
            mEventCameraNameTextViews = new TextView[VueSDKEventType.values().length - 2];

            mBaseView = vi;
            mAnimView = vi.findViewById(R.id.anim_view);
            mTimeTextView = vi.findViewById(R.id.time_text_view);

            mEventLayouts[VueSDKEventType.Motion.getIntValue()] = vi.findViewById(R.id.motion_event_item);
            mEventLayouts[VueSDKEventType.Person.getIntValue()] = vi.findViewById(R.id.person_event_item);
            mEventLayouts[VueSDKEventType.Moisture.getIntValue()] = vi.findViewById(R.id.moisture_event_item);
            mEventLayouts[VueSDKEventType.Noise.getIntValue()] = vi.findViewById(R.id.noise_event_item);
            mEventLayouts[VueSDKEventType.Temperature.getIntValue()] = vi.findViewById(R.id.temperature_event_item);
            mEventLayouts[VueSDKEventType.AirQuality.getIntValue()] = vi.findViewById(R.id.air_quality_event_item);
            mEventLayouts[VueSDKEventType.Offline.getIntValue()] = vi.findViewById(R.id.camera_offline_event_item);
            mEventLayouts[VueSDKEventType.Online.getIntValue()] = vi.findViewById(R.id.camera_online_event_item);

            mEventCameraNameTextViews[VueSDKEventType.Motion.getIntValue()] = vi.findViewById(R.id.motion_camera_name_text_view);
            mEventCameraNameTextViews[VueSDKEventType.Person.getIntValue()] = vi.findViewById(R.id.person_camera_name_text_view);
            mEventCameraNameTextViews[VueSDKEventType.Moisture.getIntValue()] = vi.findViewById(R.id.moisture_camera_name_text_view);
            mEventCameraNameTextViews[VueSDKEventType.Noise.getIntValue()] = vi.findViewById(R.id.noise_camera_name_text_view);
            mEventCameraNameTextViews[VueSDKEventType.Temperature.getIntValue()] = vi.findViewById(R.id.temperature_camera_name_text_view);
            mEventCameraNameTextViews[VueSDKEventType.AirQuality.getIntValue()] = vi.findViewById(R.id.air_quality_camera_name_text_view);
            mEventCameraNameTextViews[VueSDKEventType.Offline.getIntValue()] = vi.findViewById(R.id.camera_offline_camera_name_text_view);
            mEventCameraNameTextViews[VueSDKEventType.Online.getIntValue()] = vi.findViewById(R.id.camera_online_camera_name_text_view);

            mThumbBackView = vi.findViewById(R.id.thumb_back);
            mThumbImageView = vi.findViewById(R.id.thumb_image_view);
            mThumbLoadingProgressBar = vi.findViewById(R.id.thumb_loading_progress_bar);
        }

        /**
         * Runs again on every bind, so a recycled row reports the activity it shows now. The
         * listener is captured at bind time, so later changes to the adapter's listener reach only
         * rows bound afterwards.
         */
        public void setOnActivityItemClickListener(final P2PActivity activity, final OnActivityItemClickListener onActivityItemClickListener) {
            mBaseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActivityItemClickListener.onItemClicked(activity);
                }
            });
        }
    }

    public interface OnActivityItemClickListener {
        void onItemClicked(P2PActivity activity);
    }

    public interface Listener {
        void requestReloadThumbMediaItemForActivity(P2PActivity activity);
    }

    /**
     * Registers itself with the helper, so thumbnail callbacks arrive at the two overrides at the
     * end of this class.
     */
    public ActivityListAdapter(Activity activity) {
        super();

        mActivity = activity;
        mThumbDownloadHelper = new ThumbDownloadHelper(activity);
        mThumbDownloadHelper.thumbDownloadListener = this;
        mThumbDownloadHelper.loadMultiplePhotos = true;

    }

    public void setOnActivityItemClickListener(OnActivityItemClickListener onActivityItemClickListener) {
        mOnActivityItemClickListener = onActivityItemClickListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Used only when a row is bound; nothing is redrawn here, so rows already on screen keep their
     * old time text.
     */
    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }

    public void cleanUp() {
        mThumbDownloadHelper.cleanUp();
    }

    /**
     * The helper owns activityThumbArray. After it takes the new activities, the flag array is
     * rebuilt at the new length and the old flags are copied across. For example, 20 rows plus 10
     * new gives 30 slots: 20 copied and 10 false. The copy relies on the helper's array never
     * getting shorter.
     */
    public void addActivities(ArrayList<P2PActivity> activities) {
        mThumbDownloadHelper.addActivities(activities, false);

        // resize mDoneAnis
        int oldLen = mDoneAnis != null ? mDoneAnis.length : 0;
        boolean[] doneAnis = new boolean[mThumbDownloadHelper.activityThumbArray.length];
        for (int i = 0; i < oldLen; i++) {
            doneAnis[i] = mDoneAnis[i];
        }

        mDoneAnis = doneAnis;
    }

    public void onMediaItemRetrieved(VueMediaItem mediaItem, int startIndex) {
        mThumbDownloadHelper.onMediaItemRetrieved(mediaItem, startIndex);
    }

    @Override
    public int getItemCount() {
        // An array that was never filled counts as zero rows.
        return mThumbDownloadHelper.activityThumbArray != null ? mThumbDownloadHelper.activityThumbArray.length : 0;
    }

    public Object getItem(int position) {
        return mThumbDownloadHelper.activityThumbArray[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids name slots, not activities.
        return position;
    }

    @SuppressWarnings("WeakerAccess")
    public int getPositionForActivityContainingEvent(P2PActivity.SingleActivityEvent e) {
        int top = 0;
        if (mThumbDownloadHelper.activityThumbArray.length > 0 && mThumbDownloadHelper.activityThumbArray[mThumbDownloadHelper.activityThumbArray.length - 1].centerTime >= e.time) {
            top = mThumbDownloadHelper.activityThumbArray.length - 1;
        }
        else {
            long time = e.time;
            for (ActivityThumb eachActivityThumb : mThumbDownloadHelper.activityThumbArray) {
                P2PActivity eachActivity = eachActivityThumb.activity;
                if (eachActivity.endTime >= time) {
                    top += 1;
                }
                else {
                    top -= 1;
                    break;
                }
            }

            // Clamps to the first row when the very first activity already ended before the event,
            // and to the last row when every activity ends at or after it.
            if (top < 0) {
                top = 0;
            }
            else if (top == mThumbDownloadHelper.activityThumbArray.length) {
                top -= 1;
            }
        }
        return top;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A recycled holder can still show the previous row's event layouts, so all of them are
        // hidden before this row's events are shown.
        for (RelativeLayout layout : holder.mEventLayouts) {
            layout.setVisibility(View.GONE);
        }

        ActivityThumb item = (ActivityThumb) getItem(position);
        holder.setOnActivityItemClickListener(item.activity, mOnActivityItemClickListener);

        // startTime is in seconds and is scaled to milliseconds, so 1500000000 becomes
        // 1500000000000.
        String formattedDate = FormattingUtil.utcTimeAsTimeString(item.activity.startTime * 1000L, mTimeZone);

        // Upper-cases the day-half marker, so "3:05 pm" shows as "3:05 PM".
        formattedDate = formattedDate.replace("am", "AM").replace("pm", "PM");
        holder.mTimeTextView.setText(formattedDate);

        // One slot for every event type, indexed by int value. When an activity has several events
        // of the same type, the last one wins, so each type is shown at most once.
        P2PActivity.SingleActivityEvent[] events = new P2PActivity.SingleActivityEvent[VueSDKEventType.values().length];

        VueCamera parentCamera = CameraCache.sharedInstance().getCameraForId(item.activity.cameraId);

        if (item.activity.events != null) {
            for (P2PActivity.SingleActivityEvent e : item.activity.events) {
                int idx = VueSDKEventType.valueFromTypeString(e.type).getIntValue();
                events[idx] = e;
            }

            boolean hasMotionEvent = false;
            for (P2PActivity.SingleActivityEvent e : events) {
                if (e == null) {
                    continue;
                }
                VueSDKEventType eventType = VueSDKEventType.valueFromTypeString(e.type);
                int eventTypeEnumIdx = eventType.getIntValue();

                if (eventTypeEnumIdx == VueSDKEventType.Invalid.getIntValue()) {
                    continue;
                }
                else if (eventTypeEnumIdx == VueSDKEventType.MotionPir.getIntValue()) { // merge 'Motion' with 'MotionPir'
                    eventTypeEnumIdx = VueSDKEventType.Motion.getIntValue();
                }

                // Only motion events make the row eligible for a thumbnail image.
                if (eventType == VueSDKEventType.Motion || eventType == VueSDKEventType.MotionPir) {
                    hasMotionEvent = true;
                }

                holder.mEventLayouts[eventTypeEnumIdx].setVisibility(View.VISIBLE);
                holder.mEventCameraNameTextViews[eventTypeEnumIdx].setText(parentCamera != null ? parentCamera.name : "");
            }

            // A recycled bitmap can no longer be drawn, so it is treated like a missing one.
            if (hasMotionEvent && item.thumbnail != null && !item.thumbnail.isRecycled()) {
                holder.mThumbBackView.setVisibility(View.VISIBLE);
                holder.mThumbLoadingProgressBar.setVisibility(View.GONE);
                holder.mThumbImageView.setVisibility(View.VISIBLE);
                holder.mThumbImageView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.light_text_color));
                holder.mThumbImageView.setImageBitmap(item.thumbnail);
            }
            else if ((hasMotionEvent && item.loadingThumb) || item.thumbLoadFailed) {
                holder.mThumbBackView.setVisibility(View.VISIBLE);
                holder.mThumbLoadingProgressBar.setVisibility(item.thumbLoadFailed ? View.GONE : View.VISIBLE);
                holder.mThumbImageView.setVisibility(View.VISIBLE);
                holder.mThumbImageView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.light_text_color));
                holder.mThumbImageView.setImageBitmap(null);
            }
            else {
                holder.mThumbBackView.setVisibility(View.GONE);
                holder.mThumbLoadingProgressBar.setVisibility(View.GONE);
                holder.mThumbImageView.setVisibility(View.GONE);
                holder.mThumbImageView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.light_text_color));
                holder.mThumbImageView.setImageBitmap(null);
            }
        }
        else {
            holder.mThumbBackView.setVisibility(View.GONE);
            holder.mThumbLoadingProgressBar.setVisibility(View.GONE);
            holder.mThumbImageView.setVisibility(View.GONE);
            holder.mThumbImageView.setImageBitmap(null);
        }

        // Needs mDoneAnis to have been resized by addActivities to cover this position.
        if (!mDoneAnis[position]) {
            mDoneAnis[position] = true;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflating against the parent gives it the correct layout params; attachToRoot is false
        // because RecyclerView attaches the view itself.
        View vi = inflater.inflate(R.layout.activity_list_item, viewGroup, false);
        return new ViewHolder(vi);
    }

    @Override
    public void requestReloadThumbForActivity(P2PActivity activity) {
        // The request is dropped if no Listener has been set.
        if (mListener != null) {
            mListener.requestReloadThumbMediaItemForActivity(activity);
        }
    }

    @Override
    public void thumbBitmapDownloaded() {
        // Posting to the main thread keeps notifyDataSetChanged on the UI thread, whatever thread
        // the helper calls from. Every bound row is then rebound so the new bitmaps appear.
        ThreadUtil.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }


}
