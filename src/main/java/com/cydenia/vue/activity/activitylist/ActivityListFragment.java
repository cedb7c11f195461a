/*
 * Shows a camera's recorded activity as a scrolling list paired with a time slider, loading events
 * in windows from EventCache. loadActivities fetches events, groups them into P2PActivity rows
 * through VueActivityUtil, appends them to mActivityList and the adapter, then asks ThumbnailCache
 * for a thumbnail for each new row. Creating the view or swiping to refresh reloads from scratch,
 * while reaching the end of the list fetches events from just before the last row's start time.
 * The slider and the list steer each other: scrolling the list moves the slider cursor, and moving
 * the cursor scrolls the list, with mAutomaticScrolling stopping one from feeding back into the
 * other.
 */
package com.cydenia.vue.activity.activitylist;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.cache.CameraSettingsCache;
import com.cydenia.vue.cache.EventCache;
import com.cydenia.vue.cache.ThumbnailCache;
import com.cydenia.vue.model.P2PActivity;
import com.cydenia.vue.ui.ActivitySliderView;
import com.cydenia.vue.ui.LoadMoreAtEndRecyclerView;
import com.cydenia.vue.util.DialogUtil;
import com.cydenia.vue.util.FormattingUtil;
import com.cydenia.vue.util.VueActivityUtil;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.VueEvent;
import com.cydenia.vuesdk.model.VueMediaItem;
import com.cydenia.vuesdk.model.response.GetEventsResponse;
import com.cydenia.vuesdk.model.response.GetMediaResponse;
import com.cydenia.vuesdk.model.response.VueErrorResponse;

import java.util.ArrayList;

/**
 * The recycler's load-more listener is registered in onCreateView, and the slider cursor listener
 * after each successful load that leaves rows in the list.
 */
public class ActivityListFragment extends VueBaseFragment implements ActivitySliderView.OnActivityCursorMovedListener,
        ActivityListAdapter.Listener, LoadMoreAtEndRecyclerView.OnLoadMoreListener{

    private static final String TAG = ActivityListFragment.class.getSimpleName();
    private static final boolean DEBUG = false;


    public static final String ARG_CAMERA_ID = "camera_id";
    public static final String ARG_CAMERA_NAME = "camera_name;";

    private static final long LOAD_EVENTS_TIME = 604800; //one week interval, in seconds
    /**
     * Passed to retrieveEvents as the cap on events returned by one request, alongside the
     * LOAD_EVENTS_TIME window.
     */
    private static final int MAX_COUNT = 500;

    /**
     * Row distance above which onActivityPassedEvent jumps without animation before smooth
     * scrolling, so a long smooth scroll never covers more than this many rows.
     */
    private static final int SMOOTH_SCROLL_FROM_NUMBER_OF_ITEMS = 28;
    private static final long MAX_FORCE_SCROLL_TIME = 2000L;

    LoadMoreAtEndRecyclerView mActivityRecyclerView;

    TextView mHeaderDateView;

    ProgressBar mProgressIndicator;

    ActivitySliderView mActivitySliderView;

    SwipeRefreshLayout mSwipeRefreshLayout;

    String mCameraId;
    String mCameraName;
    String mTimeZone;

    /**
     * Every row loaded since the last reset, in load order; null after a reset until a batch with
     * rows arrives. Its indexes are the positions handed to the adapter for thumbnails.
     */
    ArrayList<P2PActivity> mActivityList;
    ArrayList<VueEvent> mEventList;
    ActivityListAdapter mActivityListAdapter;
    LinearLayoutManager mLayoutManager;
    private Listener mListener;
    private RelativeLayout mListLayout;
    /**
     * True while an events request is in flight; loadActivities ignores calls while it is set, and
     * both callbacks clear it.
     */
    private boolean mLoading;

    /**
     * Set when the slider drives the list, so the resulting scroll does not push the cursor back;
     * a user drag clears it.
     */
    boolean mAutomaticScrolling;

    RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener(){

        private int mCurrentFirstVisibleItem, mLastFirstVisibleItem;
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int visibleItemCount = mLayoutManager.getChildCount();
            int totalItemCount = mLayoutManager.getItemCount();
            int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

            // The header and cursor are updated only when the top row changes, not on every pixel
            // of scrolling.
            boolean firstItemChanged = mLastFirstVisibleItem != firstVisibleItem;
            mCurrentFirstVisibleItem = firstVisibleItem;
            mLastFirstVisibleItem = mCurrentFirstVisibleItem;

            if(firstItemChanged && mActivityList != null && firstVisibleItem < mActivityList.size()){
                P2PActivity activity = mActivityList.get(firstVisibleItem);
                updateHeaderDateText(activity);
                // During slider-driven scrolling the cursor is already at the chosen time, so
                // moving it again would make the two views chase each other.
                if(!mAutomaticScrolling) {
                    mActivitySliderView.moveCursorToTime(activity.startTime);
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Only a finger drag hands control back to the list; settling or idle states leave the
            // flag as it is.
            if(newState == RecyclerView.SCROLL_STATE_DRAGGING){
                mAutomaticScrolling = false;
            }
        }


    };

    /**
     * Interface to implement for communication with host activity
     */
    public interface Listener {

        void onMotionEventItemClicked(P2PActivity activity);
    }

    /**
     * Android recreates fragments through a public no-argument constructor, which is why the
     * camera values travel in the arguments bundle instead.
     */
    public ActivityListFragment(){
        super();
    }

    /**
     * An empty or null cameraId later selects the multi-camera grouping in loadActivities and
     * skips the per-camera time zone.
     */
    public static ActivityListFragment createInstance(String cameraId, String cameraName){
        ActivityListFragment activityListFragment = new ActivityListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CAMERA_ID, cameraId);
        args.putString(ARG_CAMERA_NAME, cameraName);
        activityListFragment.setArguments(args);
        return activityListFragment;
    }

    @Override
    protected String getDisplayTitle() {
        return getString(R.string.activity_title);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        if(view != null){

            Bundle args = getArguments();

            // Without arguments there is no camera to load, so the host activity is closed; the
            // view is still returned.
            if(args == null){
                Log.e(TAG, "camera id and camera name arguments must be passed in for AcitvityListFragment");
                getActivity().finish();
            } else {
                mCameraId = args.getString(ARG_CAMERA_ID);
                mCameraName = args.getString(ARG_CAMERA_NAME);

                // With no name, the title from getDisplayTitle is left in place.
                if(!TextUtils.isEmpty(mCameraName)) {
                    getVueActivity().setTitle(mCameraName);
                }

                // listContainer and mListLayout are looked up by the same id, so they refer to the
                // same view.
                RelativeLayout listContainer = view.findViewById(R.id.list_layout);
                mHeaderDateView = view.findViewById(R.id.list_date_header);

                mActivitySliderView = view.findViewById(R.id.activity_slider);

                mActivityRecyclerView = view.findViewById(R.id.activity_recycler_view);
                mLayoutManager = new LinearLayoutManager(getActivity());
                mActivityRecyclerView.setupWithParentActivity(getVueActivity(), listContainer, mLayoutManager);
                mActivityRecyclerView.setOnLoadMoreListener(this);

                mActivityRecyclerView.setOnScrollListener(mOnScrollListener);

                mProgressIndicator = view.findViewById(R.id.activity_progress_bar);

                mListLayout = view.findViewById(R.id.list_layout);

                mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_container);
                mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.vue_green));
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull to refresh discards the loaded rows and starts again from the
                        // newest window.
                        loadActivities(true);
                    }
                });

                // Posted so the refresh spinner is set after the layout has been attached. Setting
                // it directly in onCreateView may not show it. A load that has already ended by
                // then leaves it off.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(mLoading);
                    }
                });


                // The progress bar is hidden again by whichever callback of the first load
                // answers.
                mProgressIndicator.setVisibility(View.VISIBLE);
                loadActivities(true);
            }
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Clicks reach the host only when it implements Listener; otherwise mListener stays null
        // and clicks are ignored.
        if (context instanceof Listener) {
            mListener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Called through the adapter's click listener; a null activity or a missing host drops the
     * click.
     */
    private void onActivityItemClicked(P2PActivity activity){
        if(activity != null && mListener != null){
            mListener.onMotionEventItemClicked(activity);
        }
    }

    /**
     * Used only the first time rows arrive, while the list layout is not yet visible.
     */
    private void showList(){
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_fade_in);
        mListLayout.setVisibility(View.VISIBLE);
        mListLayout.startAnimation(fadeInAnimation);
    }

    /**
     * @param resetList - whether or not to replace the entire list instead of appending to it
     */
    private void loadActivities(final boolean resetList){

        // A call while a request is in flight returns without effect; a refresh in that case keeps
        // its spinner until the pending request's callback clears it.
        if(!mLoading) {
            mLoading = true;
            VueCallback<GetEventsResponse> loadEventsCallback = new VueCallback<GetEventsResponse>() {
                @Override
                protected void onSuccessAction(GetEventsResponse getEventsResponse) {
                    // Pairs with addVueCallback below, so the callback is unregistered as soon as
                    // it answers.
                    removeVueCallback(this);
                    mProgressIndicator.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    mActivityRecyclerView.setLoading(false);
                    mLoading = false;
                    if (getEventsResponse != null) {
                        if (getEventsResponse.data != null && getEventsResponse.data.events != null) {
                            // An empty batch means nothing lies further back, so load-more
                            // triggers are stopped.
                            if(getEventsResponse.data.events.size() == 0){

                                //no more results - end load more onScrollListener calls
                                mActivityRecyclerView.onFoundNoResults();

                            }else {
                                if(mEventList == null){
                                    mEventList = new ArrayList<>();
                                }
                                mEventList.addAll(getEventsResponse.data.events);
                                ArrayList<P2PActivity> newActivityList;
                                // Without a camera id the events are grouped with the multi-camera
                                // variant of the sorting helper.
                                if(TextUtils.isEmpty(mCameraId)){
                                    newActivityList = VueActivityUtil.sortEventsIntoActivitiesMultipleCameras(getEventsResponse.data.events);
                                } else {
                                    newActivityList = VueActivityUtil.sortEventsIntoActivities(getEventsResponse.data.events);
                                }

                                if (newActivityList != null) {

                                    if(mActivityList == null) {
                                        mActivityList = new ArrayList<>();
                                    }
                                    mActivityList.addAll(newActivityList);
                                }
                                // The slider always receives the whole accumulated list, whereas
                                // the adapter below receives only the new batch.
                                if (mActivityList != null && mActivityList.size() > 0) {
                                    mActivitySliderView.setActivities(mActivityList);
                                    mActivitySliderView.setOnActivityCursorMovedListener(ActivityListFragment.this);
                                    // The adapter is built once per reset and reused for later
                                    // batches; a reset sets it to null so the next success builds
                                    // a fresh one.
                                    if (mActivityListAdapter == null) {
                                        mActivityListAdapter = new ActivityListAdapter(getActivity());
                                        mActivityListAdapter.setOnActivityItemClickListener(new ActivityListAdapter.OnActivityItemClickListener() {
                                            @Override
                                            public void onItemClicked(P2PActivity activity) {
                                                onActivityItemClicked(activity);
                                            }
                                        });
                                        mActivityRecyclerView.setAdapter(mActivityListAdapter);
                                    }

                                    // The time zone is read before updateHeaderDateText below, so
                                    // the header date is formatted in the camera's zone.
                                    if(!TextUtils.isEmpty(mCameraId)){
                                        mTimeZone = CameraSettingsCache.sharedInstance().getTimeZoneValueForCamera(mCameraId);
                                        mActivityListAdapter.setTimeZone(mTimeZone);
                                    }
                                    mActivityListAdapter.addActivities(newActivityList);
                                    mActivityListAdapter.notifyDataSetChanged();
                                    // Thumbnails are requested only for the new batch, whose rows
                                    // sit at the end of mActivityList.
                                    loadThumbnailsForEventsList(newActivityList);
                                    if(resetList){
                                        // On a reset the header shows the date of the first row,
                                        // since the list starts at its top.
                                        updateHeaderDateText(mActivityList.get(0));

                                        //removes any footers from list
                                        mActivityRecyclerView.listRestarted();
                                    }
                                    if(mListLayout.getVisibility() != View.VISIBLE){
                                        showList();
                                    }
                                }else if(mActivityList == null || mActivityList.size() == 0 ){
                                    mActivityRecyclerView.onFoundNoResults();
                                }
                            }
                        }else{
                            // A response without data or an event list is treated as the end of
                            // results.
                            mActivityRecyclerView.onFoundNoResults();
                        }
                    }
                }

                @Override
                protected void onFailedAction(VueErrorResponse error) {
                    // Failure resets the same flags as success and also stops load-more, so a
                    // failed page is not retried by scrolling; a refresh starts over.
                    removeVueCallback(this);
                    mProgressIndicator.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    mActivityRecyclerView.setLoading(false);
                    mActivityRecyclerView.onFoundNoResults();
                    mLoading = false;
                    // The server's error message is shown to the user as a toast.
                    DialogUtil.showSimpleToast(getActivity(), error.errorMessage);
                }
            };

            // The old rows are cleared before fromTime is computed, so a reset always requests
            // from -1 instead of continuing after the previous rows.
            if (resetList) {
                if(mActivityListAdapter != null) {
                    mActivityListAdapter.cleanUp();
                }
                mActivityListAdapter = null;
                mActivityList = null;

                //sets the mDateFooterView so it doesn't appear
                mActivityRecyclerView.listRestarted();
            }

            addVueCallback(loadEventsCallback);

            // -1 is sent when nothing is loaded yet; otherwise the request starts just before the
            // last row, e.g. a last row starting at 1000 gives fromTime 999.
            long fromTime = -1;
            if(mActivityList != null){
                P2PActivity earliestActivity = mActivityList.get(mActivityList.size() - 1);
                fromTime = earliestActivity.startTime - 1; //subtract 1 so that we don't retrieve the same activity twice
            }

            EventCache.sharedInstance().retrieveEvents(mCameraId, fromTime, LOAD_EVENTS_TIME, MAX_COUNT, loadEventsCallback);
        }
    }

    private void loadThumbnailsForEventsList(final ArrayList<P2PActivity> activityList){
        // Skipped when nothing is loaded or the batch is empty, so every index below lies inside
        // mActivityList.
        if(mActivityList != null && mActivityList.size() != 0 && activityList.size() != 0) {
            // The batch occupies the tail of mActivityList: with 30 rows in total and a batch of
            // 10, this is 20 and the batch's rows take indexes 20 to 29.
            int lastActivityListCount = mActivityList.size() - activityList.size();
            int count = 0;
            for (P2PActivity eachActivity : activityList) {
                final int index = count;
                final int absoluteIndex = lastActivityListCount + count;
                VueCallback<GetMediaResponse> loadThumbnailsCallback = new VueCallback<GetMediaResponse>() {
                    @Override
                    public void onSuccessAction(GetMediaResponse getMediaResponse) {
                        removeVueCallback(this);
                        // After a refresh the list holds new activities, so a batch from before it
                        // no longer matches its index and is dropped.
                        if (mActivityListAdapter != null && mActivityList.indexOf(eachActivity) == absoluteIndex) {
                            if (getMediaResponse.data != null && getMediaResponse.data.media != null && getMediaResponse.data.media.size() != 0) {

                                ArrayList<VueMediaItem> thumbnails = getMediaResponse.data.media;
                                mActivityListAdapter.onMediaItemRetrieved(thumbnails.get(0), absoluteIndex);
                                // The cache is saved when the batch's last row answers with media
                                // that still matches its index; an earlier row answering later is
                                // not followed by another save.
                                if(index == activityList.size() - 1){

                                    //last item so save caches
                                    ThumbnailCache.sharedInstance().saveThumbnailsForCameraId(mCameraId);
                                }
                                mActivityListAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onFailedAction(VueErrorResponse errorResponse) {
                        removeVueCallback(this);
                        Log.e(TAG, "Error retrieving thumbnails for events: " + errorResponse);

                        // A failure on the batch's last row also saves the cache, so rows that did
                        // succeed are kept.
                        if(index == activityList.size() - 1){

                            //last item so save caches
                            ThumbnailCache.sharedInstance().saveThumbnailsForCameraId(mCameraId);
                        }
                    }
                };

                addVueCallback(loadThumbnailsCallback);
                ThumbnailCache.sharedInstance().retrieveThumbForActivity(eachActivity, loadThumbnailsCallback, false);
                count++;
            }
        }
    }

    /**
     * updates the view for a failed thumbnail media load
     */
    private void reloadFailedThumbForActivity(final P2PActivity reloadActivity){

        VueCallback<GetMediaResponse> loadThumbnailsCallback = new VueCallback<GetMediaResponse>() {
            @Override
            public void onSuccessAction(GetMediaResponse getMediaResponse) {
                removeVueCallback(this);
                // A refresh may have replaced the adapter and the list since the request. The row
                // is looked up now; indexOf gives -1 for an activity no longer in the list, and
                // the adapter ignores that index.
                if(mActivityListAdapter != null && getMediaResponse.data != null && getMediaResponse.data.media != null && getMediaResponse.data.media.size() != 0){

                    ArrayList<VueMediaItem> thumbnails = getMediaResponse.data.media;
                    int arrayIndex = mActivityList.indexOf(reloadActivity);
                    // After a refresh that dropped this activity, arrayIndex is -1.
                    mActivityListAdapter.onMediaItemRetrieved(thumbnails.get(0), arrayIndex);
                    ThumbnailCache.sharedInstance().saveThumbnailsForCameraId(mCameraId);
                    mActivityListAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onFailedAction(VueErrorResponse errorResponse) {
                removeVueCallback(this);
                Log.e(TAG, "Error reloading thumbnail for activity: " + errorResponse.errorMessage);
            }
        };

        addVueCallback(loadThumbnailsCallback);

        // Uses the same cache call as the batch load, differing only in the final flag.
        ThumbnailCache.sharedInstance().retrieveThumbForActivity(reloadActivity, loadThumbnailsCallback, true);
    }

    @Override
    public void requestReloadThumbMediaItemForActivity(P2PActivity activity) {
        reloadFailedThumbForActivity(activity);
    }

    /**
     * Updates the header with the proper date string
     */
    private void updateHeaderDateText(P2PActivity topActivity){
        // startTime is in seconds and the formatter takes milliseconds, e.g. 1500000000 becomes
        // 1500000000000; the L suffix keeps the product in long arithmetic.
        mHeaderDateView.setText(FormattingUtil.utcTimeAsDateString(topActivity.startTime * 1000L, mTimeZone));
    }

    @Override
    public void onActivityPassedEvent(P2PActivity.SingleActivityEvent closestEvent) {
        if(closestEvent != null) {
            // A height of zero means the list has not been laid out yet, so slider moves before
            // then are ignored.
            if(mActivityRecyclerView != null && mActivityListAdapter != null && mActivityRecyclerView.getHeight() > 0 && mLayoutManager != null) {
                int scrollToPosition = mActivityListAdapter.getPositionForActivityContainingEvent(closestEvent);
                // A negative position means no row contains the event, and nothing is scrolled.
                if(scrollToPosition >= 0){
                    if(mActivityList != null && scrollToPosition < mActivityList.size()){
                        mAutomaticScrolling = true;
                        int currentScrollPosition = mLayoutManager.findFirstVisibleItemPosition();
                        int scrollDif = (scrollToPosition - currentScrollPosition);
                        // Long distances jump first: from row 5 to row 50 the difference is 45, so
                        // the list jumps to row 22 and smooth scrolls the last 28 rows; from 60 to
                        // 10 it jumps to 38. Distances of 28 rows or fewer are smooth scrolled all
                        // the way.
                        if(Math.abs(scrollDif) > SMOOTH_SCROLL_FROM_NUMBER_OF_ITEMS){
                            if(currentScrollPosition < scrollToPosition) {
                                mActivityRecyclerView.scrollToPosition(scrollToPosition - SMOOTH_SCROLL_FROM_NUMBER_OF_ITEMS);

                            } else {
                                mActivityRecyclerView.scrollToPosition(scrollToPosition +  SMOOTH_SCROLL_FROM_NUMBER_OF_ITEMS);
                            }
                        }
                        mActivityRecyclerView.smoothScrollToPosition(scrollToPosition);
                    }
                }
            }
        }
    }

    @Override
    public void loadMoreItems() {
        // Triggered at the end of the list; appends the next window instead of resetting.
        loadActivities(false);
    }

}
