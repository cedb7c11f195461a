/*
 * Shows one camera's live stream and, when the user scrolls back in time, plays recorded video
 * from a chosen moment or activity. Two slider widgets drive the selection: an event slider and a
 * thumbnail slider. loadActivities and loadMediaVideoAvailabilityForTimeSpan page events and
 * recorded-segment availability backward from now, and every LOAD_NEW_ITEMS_SECONDS ticks they
 * fetch the newest items. Control runs through mState, the coarse streaming state, and
 * mVideoUIState, which picks the overlay shown; updateState and updateVideoUI are usually called
 * as a pair. Live view first opens a camera connection through VueClient, and onCameraConnected
 * then starts a StreamView at the reported URL. Bus ticks refresh the clock, toggle the title,
 * retry camera wake-up, reload new items and animate the LIVE label.
 */
package com.cydenia.vue.activity.liveview;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.cydenia.tekniqueav.KGLSetup;
import com.cydenia.tekniqueav.StreamView;
import com.cydenia.tekniqueav.listener.SnapshotListener;
import com.cydenia.tekniqueav.listener.StreamViewListener;
import com.cydenia.vue.R;
import com.cydenia.vue.activity.VueBaseFragment;
import com.cydenia.vue.busnotifications.SystemFastTickEvent;
import com.cydenia.vue.busnotifications.SystemTickEvent;
import com.cydenia.vue.busnotifications.VideoDownloadFinishedEvent;
import com.cydenia.vue.cache.CameraCache;
import com.cydenia.vue.cache.CameraSettingsCache;
import com.cydenia.vue.cache.CameraThumbCache;
import com.cydenia.vue.cache.ThumbnailCache;
import com.cydenia.vue.model.P2PActivity;
import com.cydenia.vue.ui.DownloadVideoWidget;
import com.cydenia.vue.ui.LiveViewPullDownMenu;
import com.cydenia.vue.ui.PushToTalkWidget;
import com.cydenia.vue.ui.VideoEventSliderView;
import com.cydenia.vue.ui.VideoThumbSliderView;
import com.cydenia.vue.util.AudioCaptureUtil;
import com.cydenia.vue.util.BusNotificationUtils;
import com.cydenia.vue.util.DialogUtil;
import com.cydenia.vue.util.FormattingUtil;
import com.cydenia.vue.util.ImageUtil;
import com.cydenia.vue.util.P2PActivityVideoPlayerHelper;
import com.cydenia.vue.util.SystemTimerUtil;
import com.cydenia.vue.util.ThreadUtil;
import com.cydenia.vue.util.VideoDownloadUtil;
import com.cydenia.vue.util.VideoStreamingUtil;
import com.cydenia.vue.util.VueActivityUtil;
import com.cydenia.vuesdk.VueClient;
import com.cydenia.vuesdk.VueSDKConstants;
import com.cydenia.vuesdk.callbacks.CameraConnectionStateListener;
import com.cydenia.vuesdk.callbacks.VueCallback;
import com.cydenia.vuesdk.model.VueCamera;
import com.cydenia.vuesdk.model.VueEvent;
import com.cydenia.vuesdk.model.VueMediaItem;
import com.cydenia.vuesdk.model.VueVideoSegment;
import com.cydenia.vuesdk.model.response.GetEventsResponse;
import com.cydenia.vuesdk.model.response.GetMediaResponse;
import com.cydenia.vuesdk.model.response.GetVideoSegmentsResponse;
import com.cydenia.vuesdk.model.response.VueErrorResponse;
import com.cydenia.vuesdk.model.response.VueResponse;
import com.cydenia.vuesdk.model.setting.VueSetting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the listener interfaces of both sliders, the stream view, the camera connection, the
 * recorded-video player, the pull-down menu and the two widgets. Every callback therefore lands on
 * this one object and shares the fields below; this is passed as the listener in onCreateView,
 * beginTunnel, initStreamView and the playVideoForCamera calls.
 */
public class LiveViewFragment extends VueBaseFragment implements StreamViewListener, VideoEventSliderView.VideoEventSliderViewListener, VideoThumbSliderView.VideoThumbSliderListener, CameraConnectionStateListener, VideoStreamingUtil.VideoStreamUtilListener, LiveViewPullDownMenu.PulldownMenuButtonListener, PushToTalkWidget.PushToTalkListener, DownloadVideoWidget.DownloadVideoListener {
	private static final String TAG = LiveViewFragment.class.getSimpleName();
	/**
	 * Bundle keys that createInstance writes and onCreateView reads back. A stream_from_time of 0
	 * starts live; any other value, in seconds like the slider times, starts recorded playback
	 * there and slides both sliders to it.
	 */
	public static final String ARG_CAMERA_ID = "camera_id";
	public static final String ARG_CAMERA_NAME = "camera_name";
	public static final String ARG_STREAM_FROM_TIME = "stream_from_time";
    public static final String ARG_WAKE_CAMERA = "wake_camera";

	/**
	 * Values of mState. The live group (INITIAL, LIVE_LOADING, LIVE_STREAMING, LIVE_ERROR) is
	 * tested together in stopLiveStreaming, selectTime and the connection callbacks. The numbering
	 * is independent of the VIDEO_STATE values below.
	 */
	public static final int STATE_LIVE_INITIAL = 0;
	public static final int STATE_LIVE_LOADING = 1;
	public static final int STATE_VIDEO_LOADING = 2;
	public static final int STATE_CAMERA_OFFLINE = 3;
	public static final int STATE_LIVE_STREAMING = 4;
	public static final int STATE_LIVE_ERROR = 5;
	public static final int STATE_FRAGMENT_FINISHED = 6;
	public static final int STATE_CLOSING_LIVE_THEN_OPEN_VIDEO = 7;
	public static final int STATE_VIDEO_PLAYING = 8;
	public static final int STATE_VIDEO_ERROR = 9;
    public static final int STATE_STOP_STREAMING = 10;

	/**
	 * Weight of the newest sample in the moving averages of onCameraQualityReport: starting from
	 * an average of 0, two jitter reports of 50 give 5.0 and then 9.5.
	 */
	private static final float QUALITY_ALPHA = 0.1f;

	/**
	 * Values of mVideoUIState. updateVideoUI maps each one to a set of overlay visibilities, a
	 * pull-down menu configuration and whether the clock shows wall time.
	 */
	public static final int VIDEO_STATE_LIVE_LOADING = 0;
	public static final int VIDEO_STATE_LIVE_STREAMING = 1;
	public static final int VIDEO_STATE_VIDEO_LOADING = 2;
	public static final int VIDEO_STATE_VIDEO_BUFFERING = 3;
	public static final int VIDEO_STATE_VIDEO_ERROR = 4;
	public static final int VIDEO_STATE_LIVE_ERROR = 5;
	public static final int VIDEO_STATE_LIVE_OFFLINE = 6;
	public static final int VIDEO_STATE_VIDEO_PLAYING = 7;
	public static final int VIDEO_STATE_CLOSING_LIVE_THEN_OPEN_VIDEO = 8;
	public static final int VIDEO_STATE_WAITING_FOR_WAKEUP = 9;


	private static final int GET_VIDEO_AVAILABILITY_TIME = 60 * 60; /*in seconds*/
	/**
	 * Passed as the minimum span to sortEventsIntoSingleEventNoiseAndMotionActivities when
	 * building the thumb slider list; the event slider list is built with 0.
	 */
	private static final int MINIMUM_ACTIVITY_START_END_DIFFERENCE_SECONDS = 60 * 6;
	/**
	 * Delay before onCameraConnectFailed retries beginTunnel, multiplied by 1000 for the
	 * millisecond scheduler.
	 */
	private static final long WAIT_BEFORE_RECONNECT_SECONDS = 5;
	/**
	 * One backward events page spans 3600 s. Paging stops once the cursor is older than the 259200
	 * s limit, which takes about 73 pages from a fresh start.
	 */
	private static final long LOAD_EVENTS_SECONDS = 60 * 60; /*Request the last hour*/
	private static final long LOAD_EVENTS_TIME = 60 * 60 * 24 * 3; /*Request events for the last 24 * 3 hours*/
	/**
	 * Width of one backward availability page, 3600 s.
	 */
	private static final long LOAD_MEDIA_AVAIL_SECONDS = 60 * 60;
	/**
	 * Lead kept behind the slider: more availability pages load while the oldest requested start
	 * is later than 28800 s before the scroll time.
	 */
	private static final long LOAD_MEDIA_AVAIL_PREVIOUS_SECONDS = 60 * 60 * 8;
	private static final long MAX_MEDIA_AVAIL_SECONDS = 60 * 60 * 24 * 7;
	/**
	 * Backward availability paging stops once the cursor is more than 604800 s before now.
	 */
	private static final long MAX_MEDIA_AVAILABILITY_TIME = 60 * 60 * 24 * 7;
	/**
	 * Limit argument for each getEvents call. The offset is always 0, so each window is fetched in
	 * one request.
	 */
	private static final int MAX_EVENTS_PER_PAGE = 500;
	/**
	 * Compared with mNewEventLoadTimer, which onSystemTick increments once per tick and resets on
	 * a match, so the newest items load on every 180th tick.
	 */
	private static final long LOAD_NEW_ITEMS_SECONDS = 60 * 3; /*Every three minutes*/
	private static final float WAKE_UP_REPEAT_COMMAND_SECONDS = 1;
	/**
	 * Counted in system ticks. onSystemTick tries live streaming once the counter reaches this
	 * value while the camera is waking (STATE_VIDEO_ERROR with VIDEO_STATE_WAITING_FOR_WAKEUP).
	 */
	private static final int WAKE_UP_TIMEOUT_SECONDS = 55;
	/**
	 * Tick counts for the title toggle: on tick 5 the title shows the date, on tick 10 the camera
	 * name, then the counter restarts.
	 */
	private static final int DATE_NAME_TOGGLE_SECONDS = 5;
	/**
	 * Milliseconds the LIVE label rests after its fade-in before the fade-out starts.
	 */
	private static final int LIVE_IN_ANIMATION_TIME = 500;
	/**
	 * Minimum milliseconds between restarts of the LIVE label animation in onSystemFastTick.
	 */
	private static final int LIVE_ANIMATION_TIME = 1700;

	/**
	 * Gap placeholders are one INSERT_GAP_TIME_DIFFERENCE wide with INSERT_GAP_TIME_BETWEEN
	 * trimmed from each end, so each spans 3600 - 30 = 3570 s and leaves a margin to its
	 * neighbours.
	 */
	private static final long INSERT_GAP_TIME_BETWEEN = 15;
	private static final long INSERT_GAP_TIME_DIFFERENCE = 60 * 60;
    private static final String STREAM_BUG_DEBUG = "streamDebug";

    private static final boolean DEBUG = true;
    private static final long INITIAL_ACTIVITY_PREV_SECONDS = 500;

    /**
     * Request codes that route onRequestPermissionsResult to the push-to-talk handling or the
     * download handling.
     */
    private static final int PUSH_TO_TALK_PERMISSION_REQUEST = 21;
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST = 22;


    /**
     * Coarse streaming state. After onCreateView it changes only through updateState, which also
     * creates the StreamView and refreshes push-to-talk.
     */
    private int mState;
	/**
	 * Last VIDEO_STATE value. It is stored even while detached, and read by onVideoBuffering and
	 * by the wake check in onSystemTick.
	 */
	private int mVideoUIState;
	private String mCameraId;
	private String mCameraName;
	/**
	 * Start time from the arguments, in seconds; 0 means start live.
	 */
	private long mStreamFromTime;
	/**
	 * Whether cloud upload is on for the camera; onCameraButtonPressed toggles it before the
	 * server confirms.
	 */
	private boolean mCameraUploadEnabled;
	/**
	 * Motion activities and gap placeholders, newest first: pages of newest items are inserted at
	 * index 0 and older pages appended. The thumbnail indices used in loadThumbnailsForActivities
	 * and reloadFailedThumbForActivity are positions in this list.
	 */
	private ArrayList<P2PActivity> mActivityList;
	/**
	 * Raw events in the same order: newest pages at the front, older pages at the end.
	 */
	private ArrayList<VueEvent> mEventList;
	private ArrayList<VueVideoSegment> mVideoAvailableSegments;
	/**
	 * The activity whose video is playing; null when a bare time was chosen or live view is on.
	 */
	private P2PActivity mSelectedActivity;
	/**
	 * Time in seconds to resume recorded playback from. 0 means nothing is selected, which the
	 * reconnect in onCameraConnectFailed requires before it retries live; onVideoTimeChanged only
	 * moves it forward.
	 */
	private long mSelectedTime;

	private TextureView mVideoTextureView;

	private MediaController mMediaController;
	private ImageButton mCloudImageButton;

	private VideoThumbSliderView mVideoThumbSliderView;
	private TextView mDateTextView;
	private TextView mLiveTextView;
	private TextView mTimeTextView;
	private TextView mLiveTextViewDisabled;
	private RelativeLayout mVideoContainerContainer;
	private RelativeLayout mVideoContainer;
	private VideoEventSliderView mVideoEventSliderView;
	private ProgressBar mActivitiesLoadingProgressBar;
	private RelativeLayout mVideoCoverView;
	private ImageView mVideoCoverImageView;
	private ProgressBar mVideoLoadingProgressBar;
	private TextView mCameraConnectionTroubleTextView;
	/**
	 * Paging cursors in seconds: the oldest start and newest end requested so far, for segment
	 * availability and for events. 0 means not yet seeded; the loaders set them to now on first
	 * use.
	 */
	private long mLastMediaAvailRequestStartTime;
	private long mLastNewMediaAvailRequestEndTime;
	private long mLastEventsRequestStartTime;
	private long mLastNewEventsRequestEndTime;
	private long mLastRequestTime;
	/**
	 * Stops loadActivities from starting overlapping requests; every callback path clears it.
	 */
	private boolean mLoadingActivities;
	/**
	 * True from a startLiveStreaming on an online camera until stopLiveStreaming. It drives the
	 * LIVE label in onSystemFastTick and decides which source onSnapshotButtonPressed uses.
	 */
	private boolean mLiveStreaming;
	private long mLastLiveViewRequestTime;
	/**
	 * Last activity whose thumbnail slid in, so selecting the same one again skips the animation.
	 */
	private P2PActivity mLastSlidInActivity;
	private View mVideoTopBorderView;
	private ImageView mSlideInThumbImageView;
	private RelativeLayout mSlideInShadowView;
	private View mSnapshotCoverView;
	private View mFullCoverShadowView;
	/**
	 * Guard for loadMediaVideoAvailabilityForTimeSpan. Both callbacks clear it first, so the
	 * success path can chain another page.
	 */
	private boolean mLoadingMediaAvail;

	/**
	 * Host activity if it implements Listener; null after onDetach.
	 */
	private Listener mListener;
	/**
	 * Consecutive connect failures; startLiveStreaming and onCameraConnected reset it.
	 */
	private int mLiveConnectRetryCount;
	/**
	 * When true, the date is shown by alternating the action bar title instead of in the date text
	 * view.
	 */
	private boolean mDisplayDateInActionBar;
	/**
	 * Set from the wake_camera argument; wakeUpCamera(true) clears it.
	 */
	private boolean mCameraNeedsWaking;
	/**
	 * Ticks since the last newest-items load.
	 */
	private int mNewEventLoadTimer;
	/**
	 * Ticks since the first wake command.
	 */
	private int mCameraWakingUpTimeSeconds;
	/**
	 * Whether updateLiveTime shows the wall clock or the slider's scroll time; each updateVideoUI
	 * case sets it.
	 */
	private boolean mDisplayCurrentTime;
	/**
	 * Slider time in seconds last shown while not live; it is also the start time handed to the
	 * download widget.
	 */
	private long mNonLiveTimeToDisplay;
	private String mDateTextString;
	private String mTimeZone;
	/**
	 * Whether the camera connection is open, as reported by the connection callbacks.
	 */
	private boolean mConnectionOpen;
	/**
	 * When true, stopLiveStreaming(true) leaves the camera connection open, and startLiveStreaming
	 * reuses an open connection instead of calling beginTunnel.
	 */
	private boolean mShouldKeepTunnelOpen;
	/**
	 * Tick counter for the date/name title toggle.
	 */
	private int mDateNameTextToggleCounter;
	/**
	 * Set in onPause. onResume uses it to restart streaming, and onCameraConnected uses it to hold
	 * off starting the view.
	 */
	private boolean mPaused;
	private LiveViewPullDownMenu mPullDownMenu;
	/**
	 * Latest segment end time seen, taken from the first segment of each availability response.
	 */
	private long mNewestVideoSegmentTime;
	private StreamView mLiveStreamView;
	/**
	 * Stream URL reported by onCameraConnected; reused when live view restarts over an open
	 * connection.
	 */
	private String mCurrentStreamAddress;
	/**
	 * Moving averages built from quality reports; they drive the stepped choice of stream mode.
	 */
	private float mJitterAverage;
	private float mPacketLossAverage;
	/**
	 * Mode and bitrate last accepted by the server, and when a change was last sent; changes are
	 * spaced at least 30000 ms apart.
	 */
	private VueSDKConstants.VueLiveStreamMode mLastLiveStreamMode;
	private int mLastBitrate;
	private long mLastModeChangeMillis;
	private PushToTalkWidget mPushToTalkWidget;
	/**
	 * True between onAttach and onDetach; updateVideoUI and the async callbacks check it before
	 * touching views.
	 */
	private boolean mAttached;
	private long mLastLiveAnimationTime;
	private DownloadVideoWidget mDownloadVideoWidget;
	/**
	 * Tracked so that the LIVE label animates only in portrait.
	 */
	private int mCurrentOrientation;
	private P2PActivityVideoPlayerHelper mActivityVideoPlayerHelper;
	/**
	 * Held while segment availability is stored and handed to the event slider.
	 */
	private final Object mMediaVideoAvailibilityLock = new Object();


	/**
	 * Builds the fragment with its arguments. onCreateView reads them and finishes the host
	 * activity if they are missing, so fragments are made through this factory.
	 */
	public static LiveViewFragment createInstance(String cameraId, String cameraName, long streamFromTime, boolean wakeCamera) {
		LiveViewFragment liveViewFragment = new LiveViewFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CAMERA_ID, cameraId);
		args.putString(ARG_CAMERA_NAME, cameraName);
		args.putLong(ARG_STREAM_FROM_TIME, streamFromTime);
        args.putBoolean(ARG_WAKE_CAMERA, wakeCamera);
		liveViewFragment.setArguments(args);
		return liveViewFragment;
	}

	@Override
	protected String getDisplayTitle() {
		return getString(R.string.live_view_title);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_live_view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this instance across activity recreation, so the fields survive. onCreateView
        // still runs again and resets the paging state.
        setRetainInstance(true);
		if (view != null) {
			Bundle args = getArguments();
			// Without arguments the host activity finishes, but the view is still returned.
			if (args == null) {
				Log.e(TAG, "camera id and camera name arguments must be passed in for LiveViewFragment");
				getActivity().finish();
			} else {
				mCameraId = args.getString(ARG_CAMERA_ID);
				mCameraName = args.getString(ARG_CAMERA_NAME);
				mStreamFromTime = args.getLong(ARG_STREAM_FROM_TIME);
                mCameraNeedsWaking = args.getBoolean(ARG_WAKE_CAMERA, false);
				// May be empty while the settings cache lacks a value; checkForTimeZone retries on
				// each updateLiveTime.
				mTimeZone = CameraSettingsCache.sharedInstance().getTimeZoneValueForCamera(mCameraId);
				mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;
				getVueActivity().setTitle(mCameraName);


				mVideoTopBorderView = view.findViewById(R.id.video_top_border);
				mDateTextView = view.findViewById(R.id.date_text_view);
				mActivitiesLoadingProgressBar = view.findViewById(R.id.activities_loading_progress_bar);
				mLiveTextView = view.findViewById(R.id.live_text_view);
				mLiveTextViewDisabled = view.findViewById(R.id.live_text_view_disabled);
				mLiveTextViewDisabled.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onLiveViewButtonClicked();
					}
				});

				mTimeTextView = view.findViewById(R.id.live_view_time_text_view);
				mVideoContainerContainer = view.findViewById(R.id.video_relative_layout_container_container);
				mVideoContainer = view.findViewById(R.id.video_relative_layout);
				mCloudImageButton = view.findViewById(R.id.cloud_button);
				mCloudImageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onCloudButtonClicked();
					}
				});

				mVideoCoverView = view.findViewById(R.id.video_cover_layout);
				mVideoCoverImageView = view.findViewById(R.id.video_cover_image_view);
				mSlideInThumbImageView = view.findViewById(R.id.video_slide_in_image_view);
				mSlideInShadowView = view.findViewById(R.id.video_slide_in_shadow);
				mVideoLoadingProgressBar = view.findViewById(R.id.video_loading_progress_bar);
				mCameraConnectionTroubleTextView = view.findViewById(R.id.camera_connection_trouble_text_view);
				mVideoEventSliderView = view.findViewById(R.id.video_event_slider_widget);
				mVideoThumbSliderView = view.findViewById(R.id.thumb_slider_widget);
				mSnapshotCoverView = view.findViewById(R.id.snapshot_cover_view);
				mFullCoverShadowView = view.findViewById(R.id.full_cover_shadow_view);
				mVideoTextureView = view.findViewById(R.id.video_texture_view);
				mMediaController = new MediaController(getActivity());
				mPullDownMenu = view.findViewById(R.id.live_view_pull_down_menu);
				mPullDownMenu.setPulldownMenuButtonListener(this);
				mPushToTalkWidget = view.findViewById(R.id.live_view_push_to_talk_widget);
				mPushToTalkWidget.setVueActivity(getVueActivity());
				mPushToTalkWidget.setPushToTalkListener(this);
				mDownloadVideoWidget = view.findViewById(R.id.download_video_widget);
				mDownloadVideoWidget.setDownloadVideoListener(this);

				mVideoThumbSliderView.setVideoThumbSliderListener(this);
				mVideoEventSliderView.setVideoEventSliderViewListener(this);
				mVideoEventSliderView.setTimeZone(mTimeZone);

				// Zeros mean "not yet requested"; the loaders seed the cursors with the current
				// time.
				mActivityList = null;
				mEventList = null;
				mSelectedActivity = null;
				mState = STATE_LIVE_INITIAL;
				mLastMediaAvailRequestStartTime = 0;
				mLastNewMediaAvailRequestEndTime = 0;
				mLastEventsRequestStartTime = 0;
				mLastNewEventsRequestEndTime = 0;
				mSelectedTime = 0;
				mNewestVideoSegmentTime = 0;

				mLoadingActivities = false;
				mLiveStreaming = false;
				mDisplayCurrentTime = true;
				mLastLiveStreamMode = VueSDKConstants.VueLiveStreamMode.VueLiveSteamModeUnknown;
				mLastBitrate = 0;
				// Starting the clock now holds off the first bitrate change in
				// onCameraQualityReport for 30 s.
				mLastModeChangeMillis = new Date().getTime();
                // The flag is read before the pull-down menu is given the camera's state.
                updateCameraUploadEnabledFlagFromSettings();
				mPullDownMenu.setCameraEnabled(mCameraUploadEnabled);
				calculateDisplayDateInActionBar();
				setupUI();
				updateLiveTime();
                // Order matters: startInitialStreamAction may call selectTime and slide both
                // sliders, and only afterwards do the first events page and availability page
                // load.
                startInitialStreamAction();
				loadActivities(true, false);
				loadMediaVideoAvailabilityForTimeSpan(false);
				// Enables sensor rotation; startPushToTalk locks rotation while talking and
				// stopPushToTalk restores it.
				getVueActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
		return view;
	}

	/**
	 * Moves the date into the action bar on short screens. If the display height in pixels is no
	 * larger than the dimension, e.g. 600 px against 640 px, the date text is hidden and the top
	 * border no longer sits below it. onSystemTick then alternates the title between date and
	 * camera name.
	 */
	private void calculateDisplayDateInActionBar() {
		float dateInActionBarHeight = getContext().getResources().getDimensionPixelSize(R.dimen.live_view_date_in_action_bar_height);
		Display display = getVueActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		float screenHeight = size.y;
		mDisplayDateInActionBar = (screenHeight <= dateInActionBarHeight);

		if (mDisplayDateInActionBar) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoTopBorderView.getLayoutParams();
			params.removeRule(RelativeLayout.BELOW);
			mVideoTopBorderView.setLayoutParams(params);
			mDateTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Makes the video fill the screen: drops the top margin, hides the action bar, the date, both
	 * sliders, both LIVE labels and the pull-down menu, and stretches the video container to its
	 * parent's height.
	 */
	private void switchToLandscapeUI() {
		if (getView() != null) {
			FrameLayout.LayoutParams screenParams = (FrameLayout.LayoutParams) getView().getLayoutParams();
			screenParams.topMargin = 0;
			getView().setLayoutParams(screenParams);

			// Forced true so onSystemTick keeps cycling the title text; switchToPortraitUI
			// recomputes it.
			mDisplayDateInActionBar = true;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoTopBorderView.getLayoutParams();
			params.removeRule(RelativeLayout.BELOW);
			mVideoTopBorderView.setLayoutParams(params);
			mDateTextView.setVisibility(View.GONE);
			getVueActivity().hideActionBar();

			RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) mVideoContainerContainer.getLayoutParams();
			videoParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			mVideoContainerContainer.setLayoutParams(videoParams);
			mVideoEventSliderView.setVisibility(View.GONE);
			mVideoThumbSliderView.setVisibility(View.GONE);
			mLiveTextView.setVisibility(View.INVISIBLE);
			mLiveTextViewDisabled.setVisibility(View.GONE);
			mPullDownMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Restores the portrait layout and recomputes whether the date fits, which may hide the date
	 * again on short screens.
	 */
	private void switchToPortraitUI() {
		if (getView() != null) {
			FrameLayout.LayoutParams screenParams = (FrameLayout.LayoutParams) getView().getLayoutParams();
			screenParams.topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.activity_with_action_bar_top_margin);
			getView().setLayoutParams(screenParams);

			mDateTextView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoTopBorderView.getLayoutParams();
			params.addRule(RelativeLayout.BELOW, R.id.date_text_view);
			mVideoTopBorderView.setLayoutParams(params);

			getVueActivity().showActionBar();
			RelativeLayout.LayoutParams videoParams = (RelativeLayout.LayoutParams) mVideoContainerContainer.getLayoutParams();
			videoParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.live_view_video_layout_height);
			mVideoContainerContainer.setLayoutParams(videoParams);
			calculateDisplayDateInActionBar();
			mVideoEventSliderView.setVisibility(View.VISIBLE);
			mVideoThumbSliderView.setVisibility(View.VISIBLE);
			mPullDownMenu.setVisibility(View.VISIBLE);

			// Restarted here because startAnimatingLiveView only animates in portrait.
			if (mLiveStreaming) {
				startAnimatingLiveView();
			}
		}
	}

    private void updateCameraUploadEnabledFlagFromSettings() {
        mCameraUploadEnabled = CameraSettingsCache.sharedInstance().isUploadEnabledForCamera(mCameraId);
    }

	@Override
	public void onPause() {
		super.onPause();
		mPaused = true;
		mShouldKeepTunnelOpen = true;
		stopLiveStreaming(false);
		VideoStreamingUtil.sharedInstance().stopVideo();
		if (AudioCaptureUtil.sharedInstance().isAudioCapturing()) {
			AudioCaptureUtil.sharedInstance().stopCapture();
		}
		mVideoThumbSliderView.unregisterBusNotifications();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mPaused) {
			if (mVideoEventSliderView.isAtEnd()) {
				startLiveStreaming();
			} else {
				startStreamingVideoFromTime(Math.round(mVideoEventSliderView.getCurrentScrollTime()));
			}
		}
		mPaused = false;
		mVideoThumbSliderView.registerForBusNotifications();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mAttached = true;
		if (context instanceof Listener) {
			mListener = (Listener) context;
		}

		SystemTimerUtil.sharedInstance().startTicking();
		SystemTimerUtil.sharedInstance().startFastTicking();
		BusNotificationUtils.sharedInstance().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mShouldKeepTunnelOpen = false;
		if (mLiveStreamView != null) {
			mLiveStreamView.notifyViewDestroyed();
		}
		mAttached = false;
		updateState(STATE_FRAGMENT_FINISHED);
        Log.i(TAG,"StopLiveStreaming");
        stopLiveStreaming(true);
		VideoStreamingUtil.sharedInstance().stopVideo();
        Log.i(TAG,"StopLiveStreaming after call");
		if (mVideoThumbSliderView != null) {
			mVideoThumbSliderView.cleanUp();
			mVideoThumbSliderView = null;

		}
		if (mVideoEventSliderView != null) {
			mVideoEventSliderView.cleanUp();
			mVideoEventSliderView = null;
		}
		ThumbnailCache.sharedInstance().saveThumbnailsForCameraId(mCameraId);

		mListener = null;
		SystemTimerUtil.sharedInstance().stopTicking();
		SystemTimerUtil.sharedInstance().stopFastTicking();
		BusNotificationUtils.sharedInstance().unregister(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mCurrentOrientation = Configuration.ORIENTATION_LANDSCAPE;
			switchToLandscapeUI();
		} else {
			mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;
			switchToPortraitUI();
		}
	}

	/**
	 * Plays the system shutter sound if MediaPlayer.create can load it, releasing the player once
	 * playback completes. The snapshot cover view is visible only while its animation runs.
	 */
	private void doSnapshotAnimation() {
		MediaPlayer mediaPlayer = MediaPlayer.create(getContext(), Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					mediaPlayer.release();
				}
			});
			mediaPlayer.start();
		}

		Animation snapshotAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.snapshot_animation);
		snapshotAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mSnapshotCoverView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mSnapshotCoverView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		mSnapshotCoverView.startAnimation(snapshotAnimation);
	}


	//////////////////
	// Button Clicked Callbacks
	/////////////////

	private void onCloudButtonClicked() {
		// The host decides what the cloud button opens; nothing happens without a Listener.
		if (mListener != null) {
			mListener.onCloudButtonClicked(mCameraId, mCameraName);
		}
	}

	private void onLiveViewButtonClicked() {
		// Starts live only when not already live, then slides the event slider to its end so the
		// slider position matches live.
		if (!mLiveStreaming) {
			startLiveStreaming();
			mVideoEventSliderView.slideToEnd();
		}
	}

	/**
	 * Sets the first cover. Starting from a time, or with an unknown or offline camera, shows the
	 * trouble text without a spinner; otherwise the cached camera thumbnail covers the video while
	 * live view connects.
	 */
	private void setupUI() {
		mDateTextString = FormattingUtil.getDateAsString(new Date(), mTimeZone);
		mDateTextView.setText(mDateTextString);
		VueCamera camera = CameraCache.sharedInstance().getCameraForId(mCameraId);
        if (mStreamFromTime != 0 || camera == null || camera.status.equals("offline")) {
            mVideoCoverView.setVisibility(View.VISIBLE);
            mCameraConnectionTroubleTextView.setVisibility(View.VISIBLE);
            mVideoLoadingProgressBar.setVisibility(View.GONE);
            mLiveStreaming = false;
        }
        else {
            setLoadingImageForLiveView();
        }
	}

	private void checkForTimeZone() {
		// Fills the time zone lazily and passes it to the event slider once it is known.
		if (TextUtils.isEmpty(mTimeZone)) {
			mTimeZone = CameraSettingsCache.sharedInstance().getTimeZoneValueForCamera(mCameraId);
			if (!TextUtils.isEmpty(mTimeZone)) {
				mVideoEventSliderView.setTimeZone(mTimeZone);
			}
		}
	}

	private void updateLiveTime() {
		// Shows either the wall clock or the slider time, depending on mDisplayCurrentTime, and
		// keeps mDateTextString current for the action bar toggle.
		checkForTimeZone();
		if (mDisplayCurrentTime) {
			Date nowDate = new Date();
			mDateTextString = FormattingUtil.getDateAsString(nowDate, mTimeZone);
			mTimeTextView.setText(FormattingUtil.getTimeAsLiveViewCurrentString(nowDate, mTimeZone));
		} else {
			// Cast to long will truncate the nonzero milliseconds down to the nearest second, but that's OK since our
			// scroll view slides gradually and so will update once when the second increments
			mNonLiveTimeToDisplay = (long) mVideoEventSliderView.getCurrentScrollTime();
			// Slider times are in seconds and the formatters take milliseconds, hence the factor
			// of 1000.
			mDateTextString = FormattingUtil.utcTimeAsDateString(mNonLiveTimeToDisplay * 1000, mTimeZone);
			mTimeTextView.setText(FormattingUtil.utcTimeAsLiveViewCurrentTimeString(mNonLiveTimeToDisplay * 1000, mTimeZone));
		}
		mDateTextView.setText(mDateTextString);
	}

    /**
     * Only updateState calls this, when entering STATE_LIVE_STREAMING with no stream view yet;
     * this fragment is the view's listener.
     */
    private void initStreamView()
    {
        Log.i(TAG,STREAM_BUG_DEBUG+"  initStreamView called");
        mLiveStreamView = new StreamView(getActivity(),this,new KGLSetup(getActivity()));
        Log.i(TAG,STREAM_BUG_DEBUG+"  StreamView initialized");
        mVideoContainer.addView(mLiveStreamView);
        Log.i(TAG,STREAM_BUG_DEBUG+"  StreamView added to video container");

    }
    private void startStreamingAtAddress(String url) {
        // Streams only if still loading, so an address that arrives after the user switched to
        // recorded video is not played here. updateState runs first because it creates the
        // mLiveStreamView used on the next lines.
        if (mState == STATE_LIVE_LOADING) {
            updateState(STATE_LIVE_STREAMING);
            updateVideoUI(VIDEO_STATE_LIVE_STREAMING);
            mLiveStreamView.startStreamingAtAddress(url);
        }
    }

	/**
	 * Fades the LIVE label in, waits 500 ms, then fades it out if still live with the activity
	 * current; otherwise the disabled label comes back. In landscape nothing animates, but the
	 * disabled label is still hidden.
	 */
	private void startAnimatingLiveView() {
		mLiveTextViewDisabled.setVisibility(View.GONE);
		final Animation liveInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.live_fade_in_animation);
		final Animation liveOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.live_fade_out_animation);

		liveInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ThreadUtil.executeOnMainThreadDelayed(new Runnable() {
					@Override
					public void run() {
						if (mLiveStreaming && getVueActivity() != null && getVueActivity().isCurrentActivity()) {
							mLiveTextView.startAnimation(liveOutAnimation);
						} else {
							mLiveTextViewDisabled.setVisibility(View.VISIBLE);
						}
					}
				}, LIVE_IN_ANIMATION_TIME);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			mLiveTextView.startAnimation(liveInAnimation);
		}
	}

	private void toggleShowName() {
		getVueActivity().setTitle(mCameraName, true);
	}

	private void toggleShowDate() {
		getVueActivity().setTitle(mDateTextString, true);
	}

	/**
	 * Slides the selected activity's cached thumbnail over the cover, with one shadow over the
	 * whole video and one following the thumb, then leaves the thumb as the cover image. It is
	 * skipped when no bitmap is cached or this activity slid in last. fromLeft true loads the
	 * slide_in_from_right resources; false loads the slide_in_from_left ones.
	 */
	private void animateSlideInThumb(final P2PActivity activity, boolean fromLeft) {
		final Bitmap thumbBitmap = mVideoThumbSliderView.getBitmapThumbnailForActivity(activity);
		if (thumbBitmap != null && mLastSlidInActivity != activity) {
			mLastSlidInActivity = activity;
			mSlideInThumbImageView.setImageBitmap(thumbBitmap);
			Animation shadowFadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shadow_fade_in_animation);
			Animation slideInAnimation;
			if (fromLeft) {
				slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_right_animation);
			} else {
				slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_left_animation);
			}

			Animation slideShadowAnimation;
			if (fromLeft) {
				slideShadowAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_right_shadow_animation);
			} else {
				slideShadowAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_left_shadow_animation);
			}

			shadowFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mFullCoverShadowView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mFullCoverShadowView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			slideShadowAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mSlideInShadowView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mSlideInShadowView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					mSlideInThumbImageView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mVideoCoverImageView.setImageBitmap(thumbBitmap);
					mSlideInThumbImageView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});

			mFullCoverShadowView.startAnimation(shadowFadeInAnimation);
			mSlideInShadowView.startAnimation(slideShadowAnimation);
			mSlideInThumbImageView.startAnimation(slideInAnimation);
		}
	}

	//////////////////
	// Handling Selection Methods
	/////////////////
	private void selectActivity(P2PActivity activity, boolean fromLeft) {
		// Stops live first, keeping the tunnel open for a later return, so the recorded player
		// does not run beside the stream view. Unlike selectTime, STATE_LIVE_INITIAL does not stop
		// live here.
		mSelectedActivity = activity;
		mSelectedTime = mSelectedActivity.startTime;
        if (mState == STATE_LIVE_STREAMING || mState == STATE_LIVE_LOADING || mState == STATE_LIVE_ERROR) {
			mShouldKeepTunnelOpen = true;
			stopLiveStreaming(false);
		}

		animateSlideInThumb(activity, fromLeft);
		streamVideoForActivity(mSelectedActivity);
	}

	private void selectTime(long time) {
		// Clears any selected activity, so playback and the reconnect logic key on the time alone.
		mSelectedActivity = null;
		mSelectedTime = time;
		if (mState == STATE_LIVE_STREAMING || mState == STATE_LIVE_LOADING || mState == STATE_LIVE_INITIAL || mState == STATE_LIVE_ERROR) {
			mShouldKeepTunnelOpen = true;
			stopLiveStreaming(false);
		}
		startStreamingVideoFromTime(mSelectedTime);
	}


	private void updateState(int state) {
		// Besides recording the state, this creates the stream view on entering
		// STATE_LIVE_STREAMING and refreshes an open push-to-talk widget, since canPushToTalk
		// depends on being live.
		mState = state;
		if (mState == STATE_LIVE_STREAMING && mLiveStreamView == null) {
			initStreamView();
		}
		if (mPushToTalkWidget.isOpen()) {
			mPushToTalkWidget.setCanPushToTalk(canPushToTalk());
		}
	}

	private void setLoadingImageForLiveView() {
		// show loading image
		String bitmapPath = CameraThumbCache.sharedInstance().getFilePathForThumb(mCameraId);
		if (!TextUtils.isEmpty(bitmapPath)) {
			Bitmap bitmap = ImageUtil.sharedInstance().loadImageFromContextPath(bitmapPath);
			mVideoCoverImageView.setImageBitmap(bitmap);
		}
	}

	private void updateVideoUI(int state) {
        // Records the state even when detached, then sets the overlays. Cases that do not set the
        // cover background keep whatever colour an earlier case set. The method ends with
        // updateLiveTime because each case may switch mDisplayCurrentTime.
        mVideoUIState = state;
		if (!mAttached) {
			return;
		}
		switch (mVideoUIState) {
			case VIDEO_STATE_LIVE_LOADING:
				mVideoCoverView.setVisibility(View.VISIBLE);
				mVideoLoadingProgressBar.setVisibility(View.VISIBLE);
				mCameraConnectionTroubleTextView.setVisibility(View.GONE);
				mVideoCoverImageView.setVisibility(View.VISIBLE);
				setLoadingImageForLiveView();
				mVideoTextureView.setVisibility(View.GONE);
				mLiveTextViewDisabled.setVisibility(View.GONE);
				mPullDownMenu.setConfiguration(LiveViewPullDownMenu.CONFIGURATION_LIVE_VIEW);
				mDisplayCurrentTime = true;
				break;
			case VIDEO_STATE_LIVE_STREAMING:
				mVideoCoverView.setVisibility(View.GONE);
				mVideoTextureView.setVisibility(View.GONE);
				mLiveTextViewDisabled.setVisibility(View.GONE);
				mPullDownMenu.setConfiguration(LiveViewPullDownMenu.CONFIGURATION_LIVE_VIEW);
				mDisplayCurrentTime = true;
				break;
			case VIDEO_STATE_VIDEO_LOADING:
				mVideoCoverView.setVisibility(View.VISIBLE);
				mVideoCoverView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.vue_green_alpha));
				mVideoLoadingProgressBar.setVisibility(View.VISIBLE);
				mCameraConnectionTroubleTextView.setVisibility(View.GONE);
				mVideoCoverImageView.setVisibility(View.VISIBLE);
				mVideoTextureView.setVisibility(View.VISIBLE);
				mLiveTextViewDisabled.setVisibility(View.VISIBLE);
				mPullDownMenu.setConfiguration(LiveViewPullDownMenu.CONFIGURATION_VIDEO);
				mDisplayCurrentTime = false;
				break;
			case VIDEO_STATE_VIDEO_BUFFERING:
				mVideoCoverView.setVisibility(View.VISIBLE);
				mVideoCoverView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
				mVideoLoadingProgressBar.setVisibility(View.VISIBLE);
				mCameraConnectionTroubleTextView.setVisibility(View.GONE);
				mVideoCoverImageView.setVisibility(View.GONE);
				mVideoTextureView.setVisibility(View.VISIBLE);
				mLiveTextViewDisabled.setVisibility(View.VISIBLE);
				mPullDownMenu.setConfiguration(LiveViewPullDownMenu.CONFIGURATION_VIDEO);
				mDisplayCurrentTime = false;
				break;
			case VIDEO_STATE_VIDEO_ERROR:
				mVideoCoverView.setVisibility(View.VISIBLE);
				mVideoCoverView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.vue_green_alpha));
				mVideoCoverImageView.setVisibility(View.VISIBLE);
				mVideoLoadingProgressBar.setVisibility(View.GONE);
				mCameraConnectionTroubleTextView.setVisibility(View.VISIBLE);
				mCameraConnectionTroubleTextView.setText(getString(R.string.video_connection_trouble));
				mVideoTextureView.setVisibility(View.GONE);
				mLiveTextViewDisabled.setVisibility(View.VISIBLE);
				mPullDownMenu.setConfiguration(LiveViewPullDownMenu.CONFIGURATION_VIDEO);
				mDisplayCurrentTime = false;
				break;
			case VIDEO_STATE_LIVE_ERROR:
				mVideoCoverView.setVisibility(View.VISIBLE);
				mVideoCoverView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.vue_green_alpha));
				mVideoCoverImageView.setVisibility(View.VISIBLE);
				mVideoLoadingProgressBar.setVisibility(View.GONE);
				mCameraConnectionTroubleTextView.setVisibility(View.VISIBLE);
				mCameraConnectionTroubleTextView.setText(getString(R.string.camera_connection_trouble));
				mVideoTextureView.setVisibility(View.GONE);
				mLiveTextViewDisabled.setVisibility(View.VISIBLE);
				mPullDownMenu.setConfiguration(LiveViewPullDownMenu.CONFIGURATION_LIVE_VIEW);
				mDisplayCurrentTime = true;
				break;
			case VIDEO_STATE_LIVE_OFFLINE:
				mVideoCoverView.setVisibility(View.VISIBLE);
				mVideoCoverImageView.setVisibility(View.GONE);
				mVideoLoadingProgressBar.setVisibility(View.GONE);
				mCameraConnectionTroubleTextView.setVisibility(View.VISIBLE);
				mCameraConnectionTroubleTextView.setText(getString(R.string.camera_connection_trouble));
				mVideoTextureView.setVisibility(View.GONE);
				mLiveTextViewDisabled.setVisibility(View.VISIBLE);
				mPullDownMenu.setConfiguration(LiveViewPullDownMenu.CONFIGURATION_DISABLED);
				mDisplayCurrentTime = true;
				break;
			case VIDEO_STATE_VIDEO_PLAYING:
				mVideoCoverView.setVisibility(View.GONE);
				mVideoTextureView.setVisibility(View.VISIBLE);
				mLiveTextViewDisabled.setVisibility(View.VISIBLE);
				mPullDownMenu.setConfiguration(LiveViewPullDownMenu.CONFIGURATION_VIDEO);
				mDisplayCurrentTime = false;
				break;
			case VIDEO_STATE_CLOSING_LIVE_THEN_OPEN_VIDEO:
				mVideoCoverView.setVisibility(View.VISIBLE);
				mVideoCoverView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.vue_green_alpha));
				mVideoLoadingProgressBar.setVisibility(View.VISIBLE);
				mCameraConnectionTroubleTextView.setVisibility(View.GONE);
				mVideoCoverImageView.setVisibility(View.VISIBLE);
				mVideoTextureView.setVisibility(View.INVISIBLE);
				mLiveTextViewDisabled.setVisibility(View.VISIBLE);
				mPullDownMenu.setConfiguration(LiveViewPullDownMenu.CONFIGURATION_VIDEO);
				mDisplayCurrentTime = false;
				break;
			case VIDEO_STATE_WAITING_FOR_WAKEUP:
				mVideoCoverView.setVisibility(View.VISIBLE);
				mVideoLoadingProgressBar.setVisibility(View.VISIBLE);
				mCameraConnectionTroubleTextView.setVisibility(View.VISIBLE);
				mCameraConnectionTroubleTextView.setText(getString(R.string.video_waking_up));
				mVideoCoverImageView.setVisibility(View.VISIBLE);
				setLoadingImageForLiveView();
				mVideoTextureView.setVisibility(View.GONE);
				mLiveTextViewDisabled.setVisibility(View.GONE);
				mPullDownMenu.setConfiguration(LiveViewPullDownMenu.CONFIGURATION_DISABLED);
				mDisplayCurrentTime = true;
				break;
		}

		updateLiveTime();
	}

	/**
	 * Pages events one hour back per call; with loadNewestActivities it fetches from the last
	 * newest end up to now instead. E.g. a first call with resetList at now 1000000 requests
	 * 996400–1000000 and moves the cursor to 996400; the next older call requests 992800–996400. A
	 * newest call 180 s later fetches 1000000–1000180. Calls made while one is loading are
	 * dropped.
	 */
	private void loadActivities(boolean resetList, boolean loadNewestActivities) {
		if (!mLoadingActivities) {
            mLoadingActivities = true;
			mVideoEventSliderView.setLoadingActivities(true);

            if (resetList) {
				mLastEventsRequestStartTime = 0;
			}
			long nowTime = new Date().getTime() / 1000;
			if (mLastEventsRequestStartTime == 0) {
				mLastEventsRequestStartTime = nowTime;
			}
			if (mLastNewEventsRequestEndTime == 0) {
				mLastNewEventsRequestEndTime = nowTime;
			}

			// Paging back stops once the window reaches LOAD_EVENTS_TIME (3 days) back; the newest
			// events are still loaded.
			if (!loadNewestActivities && mLastEventsRequestStartTime < nowTime - LOAD_EVENTS_TIME) {
				mLoadingActivities = false;
				mVideoEventSliderView.setLoadingActivities(false);
			} else {

				long endTime;
				long startTime;
				if (!loadNewestActivities) {
					endTime = mLastEventsRequestStartTime;
					startTime = endTime - LOAD_EVENTS_SECONDS;
					// Keeps the cursor at the older of its value and the new window start.
					mLastEventsRequestStartTime = mLastEventsRequestStartTime > startTime ? startTime : mLastEventsRequestStartTime;
				} else {
					endTime = nowTime;
					startTime = mLastNewEventsRequestEndTime;
					mLastNewEventsRequestEndTime = endTime;
				}

				mActivitiesLoadingProgressBar.setVisibility(View.VISIBLE);

				VueCallback<GetEventsResponse> loadEventsCallback = new VueCallback<GetEventsResponse>() {
					@Override
					protected void onSuccessAction(GetEventsResponse getEventsResponse) {
						// Unregisters this callback first, on every path.
						removeVueCallback(this);
						Log.i(TAG, "loadActivities,  success");
						if (getEventsResponse != null) {
							// An empty page clears the loading state and returns before the
							// load-more check posted below runs, so paging continues only when the
							// slider asks again.
							if (getEventsResponse.data == null || getEventsResponse.data.events == null || getEventsResponse.data.events.size() <= 0) {
								mLoadingActivities = false;
								mVideoEventSliderView.setLoadingActivities(false);
								mActivitiesLoadingProgressBar.setVisibility(View.GONE);
								Log.i(TAG, "loadActivities,  getEventsMessage.data == null");

								return;
							}

							//Copy the new events w/o parsing
							if (mEventList == null) {
								mEventList = new ArrayList<>();
							}
							long lastActivityStartTime;

							if (loadNewestActivities) {
								lastActivityStartTime = 0;
								mEventList.addAll(0, getEventsResponse.data.events);
							} else {
								if (mActivityList != null && mActivityList.size() > 0) {
									//Get the start time of the current oldest activity to compare to the end time of the newest new activity (which is first in the new list)
									lastActivityStartTime = (mActivityList.get(mActivityList.size() - 1).startTime);
								} else {
									lastActivityStartTime = 0;
								}
								//Now add the events
								mEventList.addAll(getEventsResponse.data.events);
							}

							//Now log some info about this event list
							Log.i(TAG, "loadActivities gotEvents firstItemTime=" + FormattingUtil.utcTimeAsTimeString(getEventsResponse.data.events.get(0).utcTime * 1000));
							Log.i(TAG, "loadActivities gotEvents lastItemTime=" + FormattingUtil.utcTimeAsTimeString(getEventsResponse.data.events.get(getEventsResponse.data.events.size() - 1).utcTime * 1000));

							// Thumb slider list: events grouped with the 360 s minimum span, then
							// filtered down to motion activities.
							ArrayList<P2PActivity> newActivityList = VueActivityUtil.sortEventsIntoSingleEventNoiseAndMotionActivities(getEventsResponse.data.events, MINIMUM_ACTIVITY_START_END_DIFFERENCE_SECONDS);
							//Keep only the motion activities for the thumb slider
							if (newActivityList != null) {
								filterOutNonMotionEvents(newActivityList);

								if (mActivityList == null) {
									mActivityList = new ArrayList<>();
								}
								if (loadNewestActivities) {
									// mActivityList.get(0) is the newest existing activity. If it
									// ends at 5000, for example, the oldest new activity starts at
									// 5001, so the two do not overlap on the thumb slider.
									if (mActivityList.size() > 0 && newActivityList.size() > 0) {
										//Start the oldest new activity one second after the newest existing activity ends
										newActivityList.get(newActivityList.size() - 1).startTime = mActivityList.get(0).endTime + 1;
									}
									//Add all on top of activity list
									if (newActivityList.size() > 0) {
										mActivityList.addAll(0, newActivityList);
									}
								} else {
									if (newActivityList.size() > 0) {
										// Gaps are measured against the oldest existing activity's
										// start. On the very first page, gaps from now back to the
										// first activity are added as well.
										addGapsToDistantActivities(newActivityList, lastActivityStartTime);
										if (mActivityList.size() == 0) {
											addGapsToStartOfActivities(newActivityList);
										}
										//Add all at end of activity list
										mActivityList.addAll(newActivityList);
									}
								}
							}

							//Sound and motion activities for the event slider
							ArrayList<P2PActivity> newSoundMotionActivities = VueActivityUtil.sortEventsIntoSingleEventNoiseAndMotionActivities(getEventsResponse.data.events, 0);

							// The event slider gets its own grouping with no minimum span and no
							// motion filter, so non-motion activities appear there but not on the
							// thumb slider.
							if (newSoundMotionActivities != null && newSoundMotionActivities.size() > 0) {
								mVideoEventSliderView.addActivities(newSoundMotionActivities, loadNewestActivities);
							}
							// Thumbnails are requested only after the page was merged into
							// mActivityList, because loadThumbnailsForActivities derives absolute
							// indices from its size.
							if (newActivityList != null && newActivityList.size() > 0) {

								Log.i(TAG, "loadActivities,  addingActivites to mVideoEventSliderView, new activities list size is " + newActivityList.size());
								//Now add to scrollview
								mVideoThumbSliderView.addActivities(newActivityList, loadNewestActivities);
								//Request thumbnails
								loadThumbnailsForActivities(newActivityList, loadNewestActivities);
							}
						}

						mLoadingActivities = false;
						mVideoEventSliderView.setLoadingActivities(false);
						mActivitiesLoadingProgressBar.setVisibility(View.GONE);
						// Posted so the check runs after the slider has laid out the new
						// activities; it is skipped while paused.
						mVideoEventSliderView.post(new Runnable() {
							@Override
							public void run() {
								if (!mPaused) {
									mVideoEventSliderView.performOnNeedsLoadMoreCheck();
								}
							}
						});

					}

					@Override
					protected void onFailedAction(VueErrorResponse error) {
						// On failure the loading state is cleared and the error message shown as a
						// toast; no retry is made here.
						removeVueCallback(this);
						mLoadingActivities = false;
						mVideoEventSliderView.setLoadingActivities(false);
						mActivitiesLoadingProgressBar.setVisibility(View.GONE);
						Log.i(TAG, "loadActivities,  failed");
						DialogUtil.showSimpleToast(getActivity(), error.errorMessage);
					}
				};
				// Registered with addVueCallback before the request and removed again in each
				// callback. The window is passed as a start time plus a length in seconds.
				addVueCallback(loadEventsCallback);
				VueClient.sharedInstance().getEvents(mCameraId, startTime, endTime - startTime, MAX_EVENTS_PER_PAGE, 0, loadEventsCallback);
			}
		}
	}

	/**
	 * Removes non-motion activities in place; i-- re-checks the element that shifted into slot i.
	 * E.g. [non-motion a, motion b]: a is removed, i returns to 0 and b is checked.
	 */
	private void filterOutNonMotionEvents(ArrayList<P2PActivity> activityList) {
		if (activityList == null || activityList.size() == 0) {
			Log.i(TAG, "filterOutNonMotionOrSoundEvents,  activity list empty");
		} else {
			//Go through all activities and remove the ones without Motion
			for (int i = 0; i < activityList.size(); i++) {
				P2PActivity eachActivity = activityList.get(i);
				if (!eachActivity.isMotionActivity()) {
					activityList.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Walks a newest-first page. Before each activity that ends at least an hour before its newer
	 * neighbour starts, it inserts one gap per whole hour. E.g. neighbour start 20000 and activity
	 * end 12000: 8000/3600 = 2 gaps, 16415–19985 and 12815–16385, placed newest first ahead of the
	 * activity. With lastStartTime 0 the difference is negative, so the first activity gets none.
	 */
	private void addGapsToDistantActivities(ArrayList<P2PActivity> activityList, long lastStartTime) {
		if (activityList != null && activityList.size() != 0) {
			long lastActivityStartTime = lastStartTime;
			for (int i = 0; i < activityList.size(); i++) {
				P2PActivity eachActivity = activityList.get(i);
				boolean curIsGap = eachActivity.isGapActivity();
				//Insert one gap activity for every hour between this activity and the previous one
				if (!curIsGap && lastActivityStartTime - eachActivity.endTime >= INSERT_GAP_TIME_DIFFERENCE) {
					int numToInsert = (int) ((lastActivityStartTime - eachActivity.endTime) / 60 / 60);
					for (int gapIndex = 0; gapIndex < numToInsert; gapIndex++) {
						P2PActivity gapActivity = new P2PActivity();
						gapActivity.endTime = lastActivityStartTime - INSERT_GAP_TIME_BETWEEN - (gapIndex * INSERT_GAP_TIME_DIFFERENCE);
						gapActivity.startTime = gapActivity.endTime - INSERT_GAP_TIME_DIFFERENCE + INSERT_GAP_TIME_BETWEEN * 2;
						gapActivity.cameraId = null; //Marks this as a gap activity
						activityList.add(i, gapActivity);
						i++;
					}

				}
				// Gaps are skipped as current items but still become the newer neighbour of the
				// next entry.
				lastActivityStartTime = eachActivity.startTime;
			}
		}
	}

	/**
	 * Pads from now back to the first activity with hourly gaps inserted at index 0, each newer
	 * than the one before. E.g. now 10000 and first end 2000: 8000/3600 = 2 gaps, 2015–5585 then
	 * 5600–9170, and the latter ends up first. Less than an hour of difference adds none.
	 */
	private void addGapsToStartOfActivities(ArrayList<P2PActivity> activityList) {
		if (activityList != null && activityList.size() != 0) {
			long nowTime = new Date().getTime() / 1000;
			P2PActivity firstActivity = activityList.get(0);
			int numToInsert = (int) ((nowTime - firstActivity.endTime) / INSERT_GAP_TIME_DIFFERENCE);
			long lastEndTime = firstActivity.endTime;
			for (int gapIndex = 0; gapIndex < numToInsert; gapIndex++) {
				P2PActivity gapActivity = new P2PActivity();
				gapActivity.startTime = lastEndTime + INSERT_GAP_TIME_BETWEEN;
				gapActivity.endTime = gapActivity.startTime + INSERT_GAP_TIME_DIFFERENCE - INSERT_GAP_TIME_BETWEEN * 2;
				gapActivity.cameraId = null;
				activityList.add(0, gapActivity);

				lastEndTime = gapActivity.endTime;
			}
		}
	}

	/**
	 * Pages recorded-video segment availability backwards one hour at a time, up to seven days
	 * back. loadNewest fetches from the previous newest end to now, whatever the paging reached.
	 * Overlapping calls are dropped while one is loading.
	 */
	private void loadMediaVideoAvailabilityForTimeSpan(boolean loadNewest) {
		// E.g. a first older call at now 1000000 requests 996400–1000000 and moves the start
		// cursor to 996400; a newest call requests from the previous newest end to now and moves
		// that cursor to now.
		long nowTime = new Date().getTime() / 1000;
		if (mLastMediaAvailRequestStartTime == 0) {
			mLastMediaAvailRequestStartTime = nowTime;
		}
		if (mLastNewMediaAvailRequestEndTime == 0) {
			mLastNewMediaAvailRequestEndTime = nowTime;
		}

		// At now 1000000, a start cursor of 395199 lies beyond 1000000 - 604800 = 395200, so older
		// paging stops; newest calls ignore this limit.
		if ((loadNewest || mLastMediaAvailRequestStartTime >= nowTime - MAX_MEDIA_AVAILABILITY_TIME) && !mLoadingMediaAvail) {
			mLoadingMediaAvail = true;

			long endTime;
			long startTime;
			if (!loadNewest) {
				if (mLastMediaAvailRequestStartTime == 0) {
					endTime = nowTime;
				} else {
					endTime = mLastMediaAvailRequestStartTime;
				}
				startTime = endTime - LOAD_MEDIA_AVAIL_SECONDS;
				mLastMediaAvailRequestStartTime = mLastMediaAvailRequestStartTime > startTime ? startTime : mLastMediaAvailRequestStartTime;
			} else {
				endTime = nowTime;
				startTime = mLastNewMediaAvailRequestEndTime;
				mLastNewMediaAvailRequestEndTime = endTime;
			}

			VueCallback<GetVideoSegmentsResponse> getVideoSegmentsCallback = new VueCallback<GetVideoSegmentsResponse>() {
				@Override
				public void onSuccessAction(GetVideoSegmentsResponse getVideoSegmentsResponse) {
					// Cleared before anything else, so the chained call below is not dropped by
					// the guard.
					mLoadingMediaAvail = false;
					removeVueCallback(this);
					Log.i(TAG, "getVideoSegments,  success");
					if (getVideoSegmentsResponse != null && getVideoSegmentsResponse.data != null && getVideoSegmentsResponse.data.videoSegments != null && getVideoSegmentsResponse.data.videoSegments.size() != 0) {
						synchronized (mMediaVideoAvailibilityLock) {
							ArrayList<VueVideoSegment> videoSegments = getVideoSegmentsResponse.data.videoSegments;
							if (videoSegments != null && videoSegments.size() > 0) {
								// Keeps the largest end time seen, taking each response's first
								// segment; the slider receives the segments together with whether
								// they are the newest.
								mNewestVideoSegmentTime = Math.max(mNewestVideoSegmentTime, videoSegments.get(0).endTime);
								mVideoEventSliderView.setVideoAvailableSegments(videoSegments, loadNewest);
							}
						}
						// Keeps paging while the loaded range does not reach 8 hours before the
						// scroll time. Scrolled to now with the cursor at now - 3600, now - 28800
						// is older, so another page loads; this repeats until the cursor reaches
						// now - 28800. Empty pages chain the same way.
						if (mVideoEventSliderView.getCurrentScrollTime() - LOAD_MEDIA_AVAIL_PREVIOUS_SECONDS < mLastMediaAvailRequestStartTime) {
							loadMediaVideoAvailabilityForTimeSpan(false);
						}
					} else {
						if (mVideoEventSliderView.getCurrentScrollTime() - LOAD_MEDIA_AVAIL_PREVIOUS_SECONDS < mLastMediaAvailRequestStartTime) {
							loadMediaVideoAvailabilityForTimeSpan(false);
						}
					}
				}

				@Override
				public void onFailedAction(VueErrorResponse errorResponse) {
					// A failed page is not retried here; onEventSliderScrollTimeChanged requests
					// further pages on later scrolls.
					mLoadingMediaAvail = false;
					removeVueCallback(this);
					Log.e(TAG, "getVideoSegments call failed with error:" + errorResponse.errorMessage);
				}

			};
			addVueCallback(getVideoSegmentsCallback);
			VueClient.sharedInstance().getVideoSegments(mCameraId, startTime, endTime - startTime, getVideoSegmentsCallback);
		}
	}

	/**
	 * Requests one thumbnail for each non-gap activity of a page and reports it to the thumb
	 * slider at its absolute position in mActivityList. The offset is 0 for a newest page inserted
	 * at the front, or the total minus the page size for an older page appended; 30 entries after
	 * appending 10 gives positions 20–29. Gaps count toward positions but get no request.
	 */
	private void loadThumbnailsForActivities(final ArrayList<P2PActivity> activityList, boolean loadedNewest) {
		Log.i(TAG, "loadActivities,  addingActivites to mVideoEventSliderView, activities list size is " + activityList.size());
		if (mActivityList != null && mActivityList.size() != 0 && activityList.size() != 0) {
			int lastActivityListCount;
			if (loadedNewest) {
				lastActivityListCount = 0;
			} else {
				lastActivityListCount = mActivityList.size() - activityList.size();
			}
			int count = 0;
			for (P2PActivity eachActivity : activityList) {
				if (eachActivity.isGapActivity()) {
					count++;
					continue;
				}

				final int index = count;
				final int absoluteIndex = lastActivityListCount + index;
				VueCallback<GetMediaResponse> loadThumbnailsCallback = new VueCallback<GetMediaResponse>() {
					@Override
					public void onSuccessAction(GetMediaResponse getMediaResponse) {
						removeVueCallback(this);
						if (getMediaResponse.data != null && getMediaResponse.data.media != null && getMediaResponse.data.media.size() != 0) {
							ArrayList<VueMediaItem> thumbnails = getMediaResponse.data.media;
							mVideoThumbSliderView.onMediaItemRetrieved(thumbnails.get(0), absoluteIndex);
							// The cache is saved in the callback belonging to the page's last
							// position; a gap in that position has no callback, so that page saves
							// nothing here.
							if (index == activityList.size() - 1) {
								ThumbnailCache.sharedInstance().saveThumbnailsForCameraId(mCameraId);
							}
						}
					}

					@Override
					public void onFailedAction(VueErrorResponse errorResponse) {
						removeVueCallback(this);
						Log.e(TAG, "Error retrieving thumbnails for events: " + errorResponse.errorMessage);
						if (index == activityList.size() - 1) {
							ThumbnailCache.sharedInstance().saveThumbnailsForCameraId(mCameraId);
						}
					}
				};
				addVueCallback(loadThumbnailsCallback);

				ThumbnailCache.sharedInstance().retrieveThumbForActivity(eachActivity, loadThumbnailsCallback, true);
				count++;
			}
		}
	}

	private void reloadFailedThumbForActivity(final P2PActivity reloadActivity) {
		// Finds the activity's position with indexOf, so an activity not in mActivityList (-1) is
		// ignored. On success the slider is updated and the cache saved.
		int arrayIndex = mActivityList.indexOf(reloadActivity);
		if (arrayIndex >= 0 && arrayIndex < mActivityList.size()) {
			VueCallback<GetMediaResponse> loadThumbnailsCallback = new VueCallback<GetMediaResponse>() {
				@Override
				public void onSuccessAction(GetMediaResponse getMediaResponse) {
					if (getMediaResponse.data != null && getMediaResponse.data.media != null && getMediaResponse.data.media.size() != 0) {
						ArrayList<VueMediaItem> thumbnails = getMediaResponse.data.media;
						mVideoThumbSliderView.onMediaItemRetrieved(thumbnails.get(0), arrayIndex);
						ThumbnailCache.sharedInstance().saveThumbnailsForCameraId(mCameraId);
					}
				}

				@Override
				public void onFailedAction(VueErrorResponse errorResponse) {
					Log.e(TAG, "Error reloading thumbnail for activity: " + errorResponse.errorMessage);
				}
			};
			addVueCallback(loadThumbnailsCallback);
			ThumbnailCache.sharedInstance().retrieveThumbForActivity(reloadActivity, loadThumbnailsCallback, true);
		}
	}

	/**
	 * Sends a wake command and logs the result. firstWakeup resets the tick counter, which
	 * onSystemTick advances while the camera is waking (STATE_VIDEO_ERROR with
	 * VIDEO_STATE_WAITING_FOR_WAKEUP), re-sending the command every tick until
	 * WAKE_UP_TIMEOUT_SECONDS.
	 */
	private void wakeUpCamera(boolean firstWakeup) {

		// Each call sends one command, and success and failure are only logged, so progress is
		// judged by the tick count alone.
		if (firstWakeup) {
			mCameraWakingUpTimeSeconds = 0;
			mCameraNeedsWaking = false;
		}

		VueCallback<VueResponse> wakeCameraCallback = new VueCallback<VueResponse>() {

			@Override
			protected void onSuccessAction(VueResponse response) {
				Log.i(TAG, "wakeupCamera success result");
			}

			@Override
			protected void onFailedAction(VueErrorResponse errorResponse) {
				Log.i(TAG, "wakeupCamera failed result : " + errorResponse);
			}
		};
		VueClient.sharedInstance().wakeCamera(mCameraId, wakeCameraCallback);
	}

    /**
     * Chooses the first action. For a known online camera with no start time it goes live, or
     * wakes the camera first. Otherwise it still opens a tunnel for an online camera and plays
     * from the start time: beginTunnel sets STATE_LIVE_LOADING, selectTime then stops live and
     * starts video, and when onCameraConnected arrives in a non-live state it stores the URL and
     * keeps the tunnel for a later switch to live.
     */
    private void startInitialStreamAction()
    {
        VueCamera camera = CameraCache.sharedInstance().getCameraForId(mCameraId);
        // An unknown camera is treated as offline, as in setupUI.
        if (mStreamFromTime == 0 && camera != null && !camera.status.equals("offline")) {
            if (mCameraNeedsWaking) {
                // STATE_VIDEO_ERROR doubles as the waking-up state: onSystemTick keys its wake
                // retries on it together with the UI index passed, 9, which coincides with
                // VIDEO_STATE_WAITING_FOR_WAKEUP.
                updateState(STATE_VIDEO_ERROR);
                updateVideoUI(mState);
                wakeUpCamera(true);
            }
            else  {
                startLiveStreaming();
            }
        }
        else {
            if (camera != null && !camera.status.equals("offline")) {
                beginTunnel();
            }
            if (mStreamFromTime != 0) {
                selectTime(mStreamFromTime);
                mVideoEventSliderView.slideToPosition(mStreamFromTime);
                mVideoThumbSliderView.slideToPosition(mStreamFromTime);
            }
        }
    }

	/**
	 * Stops recorded playback and shows the cached thumbnail as the cover. For an online camera it
	 * clears the selection, then either reuses a kept, open connection at the last stream URL or
	 * opens one through beginTunnel. A call while already loading or streaming over a kept
	 * connection returns early. Otherwise the offline state is shown.
	 */
	private void startLiveStreaming() {
		mLastLiveViewRequestTime = new Date().getTime();
		VideoStreamingUtil.sharedInstance().stopVideo();
		setLoadingImageForLiveView();
		VueCamera camera = CameraCache.sharedInstance().getCameraForId(mCameraId);
		if (camera != null && !camera.status.equals("offline")) {
            Log.i(TAG, "Called startLiveStreaming");
			mSelectedActivity = null;
			mSelectedTime = 0;
			mVideoThumbSliderView.deselectActivity();
			mLiveConnectRetryCount = 0;
			mLiveStreaming = true;
			if (mShouldKeepTunnelOpen && mConnectionOpen) {
				if (mState == STATE_LIVE_LOADING || mState == STATE_LIVE_STREAMING) {
					return;
				}
				updateState(STATE_LIVE_STREAMING);
				updateVideoUI(VIDEO_STATE_LIVE_STREAMING);
				mPullDownMenu.setConfiguration(LiveViewPullDownMenu.CONFIGURATION_LIVE_VIEW);
                mLiveStreamView.startStreamingAtAddress(mCurrentStreamAddress);
			} else {
				beginTunnel();
			}
			// Cleared after starting, so a later background stop closes the connection; the early
			// return above leaves it set.
			mShouldKeepTunnelOpen = false;
		} else {
			updateState(STATE_CAMERA_OFFLINE);
			updateVideoUI(VIDEO_STATE_LIVE_OFFLINE);
		}
	}

	/**
	 * Shows the closing overlay only when leaving a live-group state, then closes and detaches the
	 * stream view. The camera connection is closed only when entering the background with the
	 * tunnel not kept. If close throws, the error is logged and the view reference remains.
	 */
	private void stopLiveStreaming(boolean enteringBackground) {
		if (mState == STATE_LIVE_STREAMING || mState == STATE_LIVE_LOADING || mState == STATE_LIVE_ERROR || mState == STATE_LIVE_INITIAL) {
			updateState(STATE_STOP_STREAMING);
			updateVideoUI(VIDEO_STATE_CLOSING_LIVE_THEN_OPEN_VIDEO);
		}
		mLiveStreaming = false;

        try {
            if (mLiveStreamView != null) {
				mLiveStreamView.close();
                if (mAttached) {
                    mVideoContainer.removeView(mLiveStreamView);
                }
                // Also when detached, so that a re-attached view gets a new StreamView.
                mLiveStreamView = null;
            }
        } catch (IOException ioEx) {
			Log.e(TAG, "error closeing liveStreamView: " + ioEx.getMessage());
        }
		if (enteringBackground && !mShouldKeepTunnelOpen) {
			VueClient.sharedInstance().closeCameraConnection(mCameraId);
		}
	}

	/**
	 * Opens a connection only when not already loading or streaming; this fragment receives the
	 * connection callbacks, and onCameraConnected starts the view.
	 */
	private void beginTunnel() {
		if (mState != STATE_LIVE_LOADING && mState != STATE_LIVE_STREAMING) {
            updateState(STATE_LIVE_LOADING);
			updateVideoUI(VIDEO_STATE_LIVE_LOADING);
            VueClient.sharedInstance().openCameraConnection(mCameraId, this);
		}
	}

	/**
	 * Shows the loading overlay, then plays from the activity's start time into the texture view;
	 * this fragment receives onVideoStarted, onVideoBuffering, onVideoError and
	 * onVideoTimeChanged.
	 */
	private void streamVideoForActivity(P2PActivity activity) {
		Log.i(TAG,"streamVideoForActivity called" );

		updateState(STATE_VIDEO_LOADING);
		updateVideoUI(VIDEO_STATE_VIDEO_LOADING);
		VideoStreamingUtil.sharedInstance().playVideoForCamera(mCameraId, activity.startTime, mVideoTextureView, mMediaController, this);
	}

	/**
	 * Same path as streamVideoForActivity, starting from a bare time in seconds.
	 */
	private void startStreamingVideoFromTime(long time) {
		Log.i(TAG,"streamVideoForActivity called"
		);
		updateState(STATE_VIDEO_LOADING);
		updateVideoUI(VIDEO_STATE_VIDEO_LOADING);
		VideoStreamingUtil.sharedInstance().playVideoForCamera(mCameraId, time, mVideoTextureView, mMediaController, this);
	}

	/**
	 * Runs every LOAD_NEW_ITEMS_SECONDS ticks. It fetches the newest availability and events,
	 * stretches both sliders to now, and keeps the event slider at its end while live so the view
	 * stays on live.
	 */
	private void loadNewestEvents() {
		loadMediaVideoAvailabilityForTimeSpan(true);
		loadActivities(false, true);
		mVideoEventSliderView.updateEndTimeToNow();
		mVideoThumbSliderView.updateEndTimeToNow();
		if (mLiveStreaming) {
			mVideoEventSliderView.slideToEnd();
		}
	}

	/**
	 * Acts only for a known online camera. It locks rotation so the capture is not interrupted,
	 * then forwards each captured buffer and its size to the camera by identifier.
	 */
	private void startPushToTalk() {
		final VueCamera camera = CameraCache.sharedInstance().getCameraForId(mCameraId);
		if (camera != null && !camera.status.equals("offline")) {
			getVueActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			AudioCaptureUtil.sharedInstance().startCapture(new AudioCaptureUtil.AudioCaptureListener() {
				@Override
				public void onAudioDataRecieved(byte[] data, int readSize) {
					Log.i(TAG, "onAudioDataRecieved: readSize=" + readSize);
					VueClient.sharedInstance().sendAudioPacket(data, readSize, camera.identifier);
				}
			});
		}
	}

	/**
	 * Restores sensor rotation and stops capture, whether or not a capture started.
	 */
	private void stopPushToTalk() {
		getVueActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		AudioCaptureUtil.sharedInstance().stopCapture();
    }

	/**
	 * True only for a known online camera in STATE_LIVE_STREAMING with RECORD_AUDIO granted; below
	 * Android M the permission counts as granted.
	 */
	private boolean canPushToTalk() {
		boolean canPush = true;
		VueCamera camera = CameraCache.sharedInstance().getCameraForId(mCameraId);
		if (camera == null || camera.status.equals("offline")) {
			canPush = false;
		} else {
			int permissionCheck = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) : PackageManager.PERMISSION_GRANTED;
			if (permissionCheck != PackageManager.PERMISSION_GRANTED || mState != STATE_LIVE_STREAMING) {
				canPush = false;
			}
		}
		return canPush;
	}


	/////////
	//StreamViewListener Methods
	/////////
	@Override
	public void StreamViewStarted(StreamView streamView)
	{
		// Once the stream view starts, the thumb slider may load multiple photos; the other stream
		// view callbacks only log.
		Log.i(TAG,"StreamViewStarted");
		if(mVideoThumbSliderView != null)
		{
			mVideoThumbSliderView.setLoadMultiplePhotos(true);
		}
	}

	@Override
	public void StreamViewStopped(StreamView streamView)
	{
		Log.i(TAG,"StreamViewStopped");
	}

	@Override
	public void StreamViewResized(StreamView streamView, Rect newRect)
	{
		Log.i(TAG,"StreamViewResized");
	}

	@Override
	public void StreamViewFailed(StreamView streamView)
	{
		Log.i(TAG,"StreamViewFailed");
	}

	/////////////////////
	//CameraConnectionStateListener Methods
	/////////////////////

	@Override
	public void onCameraConnecting(String cameraId) {
		// Each connection transition other than connected marks the connection as closed.
		mConnectionOpen = false;
	}

    /**
     * If live view is no longer wanted, e.g. the user chose recorded video while connecting, the
     * URL is stored, the tunnel kept for reuse by startLiveStreaming and the stream view closed.
     * Otherwise streaming starts at once unless the fragment is paused, in which case onResume
     * restarts live view.
     */
    @Override
	public void onCameraConnected(String cameraId, String streamUrl, String connectionDescription) {
		if (mState != STATE_LIVE_LOADING && mState != STATE_LIVE_STREAMING && mState != STATE_LIVE_INITIAL) {
			mConnectionOpen = true;
			mCurrentStreamAddress = streamUrl;
			mShouldKeepTunnelOpen = true;
			mLiveConnectRetryCount = 0;
			stopLiveStreaming(false);
		} else {
			mConnectionOpen = true;
            mCurrentStreamAddress = streamUrl;
			mLiveConnectRetryCount = 0;
			if (!mPaused) {
                startStreamingAtAddress(mCurrentStreamAddress);
			}
		}
	}

	@Override
	public void onCameraDisconnecting(String cameraId) {
		mConnectionOpen = false;
	}

	@Override
	public void onCameraDisconnected(String cameraId) {
		mConnectionOpen = false;
		if (mAttached) {
			if (mState == STATE_CLOSING_LIVE_THEN_OPEN_VIDEO && mVideoTextureView.getVisibility() != View.VISIBLE) {
				if (mSelectedActivity != null) {
					streamVideoForActivity(mSelectedActivity);
				} else if (mSelectedTime > 0) {
					startStreamingVideoFromTime(mSelectedTime);
				}
			}
		}
	}

	@Override
	public void onCameraConnectFailed(String cameraId) {
		mConnectionOpen = false;
		if (getVueActivity() != null && getVueActivity().isCurrentActivity()) {
			if (mState == STATE_LIVE_LOADING || mState == STATE_LIVE_STREAMING || mState == STATE_LIVE_INITIAL) {
				if (mLiveConnectRetryCount > 3) {
					updateState(STATE_LIVE_ERROR);
					updateVideoUI(VIDEO_STATE_LIVE_ERROR);
				}
				mLiveConnectRetryCount++;
				updateState(STATE_LIVE_ERROR);
				ThreadUtil.executeOnMainThreadDelayed(new Runnable() {
					@Override
					public void run() {
						if (mState == STATE_LIVE_ERROR && mSelectedActivity == null && mSelectedTime == 0) {
							beginTunnel();
						}
					}
				}, WAIT_BEFORE_RECONNECT_SECONDS * 1000);
			}
		}
	}

	@Override
	public void onCameraQualityReport(String cameraId, int jitter, int packetsLost, float percentageLost, boolean isVideo) {
		Log.i(TAG, "RTCP Stream Quality Report received");
		mJitterAverage = (QUALITY_ALPHA * jitter) + ((1 - QUALITY_ALPHA) * mJitterAverage);
		mPacketLossAverage = (QUALITY_ALPHA * percentageLost) + ((1 - QUALITY_ALPHA) * mPacketLossAverage);

		Log.i(TAG, String.format("Camera %s jitter: %d (%f) ms, packetsLost: %d, percentageLost: %f (%f)", cameraId, jitter, mJitterAverage, packetsLost, percentageLost, mPacketLossAverage));

		// STEPPED Adaptation - Stream quality
		VueSDKConstants.VueLiveStreamMode newMode;
		int newBitrate;
		final VueClient vueClient = VueClient.sharedInstance();
		if (mPacketLossAverage > 0.1) {
			newMode = VueSDKConstants.VueLiveStreamMode.VueLiveStreamMode_320x184_10;
			newBitrate = 500000;
		} else if (mPacketLossAverage > 0.05) {
			newMode = VueSDKConstants.VueLiveStreamMode.VueLiveStreamMode_320x184_10;
			newBitrate = 600000;
		} else if (mPacketLossAverage > 0.02) {
			newMode = VueSDKConstants.VueLiveStreamMode.VueLiveStreamMode_320x184_10;
			newBitrate = 750000;
		} else if (mPacketLossAverage > 0.01) {
			newMode = VueSDKConstants.VueLiveStreamMode.VueLiveStreamMode_1280x720_10;
			newBitrate = 800000;
		}
		else {
			newMode = VueSDKConstants.VueLiveStreamMode.VueLiveStreamMode_1280x720_10;
			newBitrate = 800000;
		}

		// A change is sent only if it differs from the last accepted pair and 30000 ms have passed
		// since the last send. The pair is recorded only on success; a failure resets it to
		// unknown, so the next report differs and is sent again once the window has passed.
		if (newMode != mLastLiveStreamMode || newBitrate != mLastBitrate) {
			long nowMillis = new Date().getTime();

			if (nowMillis - mLastModeChangeMillis > 30000) {
				mLastModeChangeMillis = new Date().getTime();
				vueClient.setLiveStreamMode(newMode, cameraId, newBitrate, new VueCallback<VueResponse>() {
					@Override
					protected void onSuccessAction(VueResponse response) {
						Log.i(TAG, "Update live streaming mode success");
						mLastLiveStreamMode = newMode;
						mLastBitrate = newBitrate;
					}

					@Override
					protected void onFailedAction(VueErrorResponse errorResponse) {
						Log.e(TAG, "Failed to set streaming format: " + errorResponse.errorMessage);
						mLastLiveStreamMode = VueSDKConstants.VueLiveStreamMode.VueLiveSteamModeUnknown;
						mLastBitrate = 0;
					}
				});
			} else {
				Log.i(TAG, "Don't change mode more than once every 30 seconds");
			}
		}
	}

	//////////
	// Video Callbacks
	//////////
	@Override
	public void onVideoStarted() {
		// Playback has begun: the cover is hidden and the event slider notified.
		updateState(STATE_VIDEO_PLAYING);
		updateVideoUI(VIDEO_STATE_VIDEO_PLAYING);
		mVideoEventSliderView.videoStartedPlaying();
	}

	@Override
	public void onVideoBuffering() {
		// Ignored while still loading, so the first-load overlay stays until onVideoStarted.
		if (mVideoUIState != VIDEO_STATE_VIDEO_LOADING) {
			updateVideoUI(VIDEO_STATE_VIDEO_BUFFERING);
		}
	}

	@Override
	public void onVideoError() {
		if (mState == STATE_VIDEO_PLAYING || mState == STATE_VIDEO_LOADING) {
			updateState(STATE_VIDEO_ERROR);
			updateVideoUI(VIDEO_STATE_VIDEO_ERROR);
		}
	}

	@Override
	public void onVideoTimeChanged(long absoluteTime) {
		if (mSelectedTime < absoluteTime) {
			mSelectedTime = absoluteTime;
		}
		mVideoEventSliderView.onVideoUpdatedPosition(absoluteTime);
		mVideoThumbSliderView.onVideoUpdatedPosition(absoluteTime);
		updateLiveTime();
	}

	/////////
	// Live Video Events
	////////

	@Override
	public void didGotoEndPosition() {
		// The thumb slider reached its end: switch to live view if not already live.
		Log.i(TAG, "didGotoEndPosition called");
		if (!mLiveStreaming) {
			startLiveStreaming();
		}
	}


	////////
	// Activity Listener Methods
	////////

	@Override
	public void eventSliderDidGotoEndPosition() {
		// Same for the event slider reaching its end.
		Log.i(TAG, "eventSliderDidGotoEndPosition called");
		if (!mLiveStreaming) {
			startLiveStreaming();
		}
	}

	@Override
	public void activitySelected(P2PActivity activity, boolean fromLeft) {
		Log.i(TAG, "activitySelected called");
		selectActivity(activity, fromLeft);
		mVideoEventSliderView.onActivitySelected(mSelectedActivity);
	}

	@Override
	public void onEventViewActivitySelected(P2PActivity activity, int index) {
		Log.i(TAG, "activitySelected called");
		int direction = mVideoThumbSliderView.onActivitySelected(index);
		selectActivity(activity, direction > 0);
	}

	@Override
	public void onNeedsToLoadMoreActivities() {
		loadActivities(false, false);
	}

	@Override
	public void onSelectTime(double selectedTime) {
		mSelectedTime = Math.round(selectedTime);
		selectTime(mSelectedTime);
	}

	@Override
	public void onThumbSliderScrollTimeChanged(double newScrollTime) {
		if (mVideoEventSliderView != null) {
			mVideoEventSliderView.onCurrentScrollTimeChanged(newScrollTime);
		}
		updateLiveTime();
	}

	@Override
	public void onEventSliderScrollTimeChanged(double newScrollTime) {
		if (mVideoThumbSliderView != null) {
			mVideoThumbSliderView.onCurrentScrollTimeChanged(newScrollTime);
		}
		// Uses the same 8 hour lead as the availability callback to decide whether older
		// availability is needed for the new scroll position.
		if (mVideoEventSliderView.getCurrentScrollTime() - LOAD_MEDIA_AVAIL_PREVIOUS_SECONDS < mLastMediaAvailRequestStartTime) {
			loadMediaVideoAvailabilityForTimeSpan(false);
		}
		updateLiveTime();

	}

	@Override
	public void onUserGrabbedThumbSlider() {
		mVideoEventSliderView.cancelScrolling();
	}

	@Override
	public void requestReloadThumbForActivity(P2PActivity activity) {
		reloadFailedThumbForActivity(activity);
	}

	@Override
	public void onUserGrabbedEventSlider() {
		mVideoThumbSliderView.cancelScrolling();
	}


	/////////
	// Lower Menu Actions
	/////////

	@Override
	public void onMicButtonPressed() {
		// Toggles the widget. When it opens on Android M or later without RECORD_AUDIO, the
		// permission is requested and onRequestPermissionsResult refreshes the widget. The menu
		// uses the mic configuration while the widget is open.
		mPushToTalkWidget.togglePushToTalk();
		if (mPushToTalkWidget.isOpen()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, PUSH_TO_TALK_PERMISSION_REQUEST);

				}
			}
			mPushToTalkWidget.setCanPushToTalk(canPushToTalk());
			mPullDownMenu.setConfiguration(LiveViewPullDownMenu.CONFIGURATION_MIC);
		} else {
			mPullDownMenu.setConfiguration(LiveViewPullDownMenu.CONFIGURATION_LIVE_VIEW);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Push-to-talk re-checks its capability; a storage grant opens the download widget at the
		// last shown non-live time.
		switch (requestCode) {
			case PUSH_TO_TALK_PERMISSION_REQUEST: {
				if (mPushToTalkWidget.isOpen()) {
					mPushToTalkWidget.setCanPushToTalk(canPushToTalk());
				}
			}
			break;
			case WRITE_EXTERNAL_STORAGE_REQUEST: {
				if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					mDownloadVideoWidget.toggleDownloadVideoWidget(mNonLiveTimeToDisplay);
				}
			}
		}
	}

	@Override
	public void onDownloadVideoButtonPressed() {

		// On Android M and later without storage permission, only the request is made;
		// onRequestPermissionsResult opens the widget once it is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUEST);
				return;
			}
		}
		mDownloadVideoWidget.toggleDownloadVideoWidget(mNonLiveTimeToDisplay);
	}

	@Override
	public void onSnapshotButtonPressed() {
		// While live, the snapshot comes asynchronously from the stream view, and the animation is
		// posted to the main thread if still attached. Otherwise the frame is read from the
		// texture view when it is visible and available. Only non-null bitmaps are saved.
		if (mLiveStreaming) {
			if (mLiveStreamView != null && mLiveStreamView.isStreaming()) {
				//Take snapshot via stream view:
				mLiveStreamView.takeSnapshot(new SnapshotListener() {
					@Override
					public void onSnapshotComplete(Bitmap snapshotBmp) {
						if (snapshotBmp != null) {
							ImageUtil.sharedInstance().saveSnapshot(snapshotBmp);
							//Now back on main thread to animate view
							ThreadUtil.executeOnMainThread(new Runnable() {
								@Override
								public void run() {
									if (mAttached) {
										doSnapshotAnimation();
									}
								}
							});
						}
					}
				});
			}
		} else {
			if (mVideoTextureView != null && mVideoTextureView.getVisibility() == View.VISIBLE && mVideoTextureView.isAvailable()) {
				Bitmap snapshotBmp = mVideoTextureView.getBitmap();
				if (snapshotBmp != null) {
					ImageUtil.sharedInstance().saveSnapshot(snapshotBmp);
					doSnapshotAnimation();
				}
			}
		}
	}

	@Override
	public void onCameraButtonPressed() {
		// Flips the upload flag and the menu at once, sending uploadMode as "2" for on or "0" for
		// off. A failure restores the old value and, on the main thread, the menu if still
		// attached.
		final boolean oldCameraSetting = mCameraUploadEnabled;
		mCameraUploadEnabled = !mCameraUploadEnabled;
		VueSetting uploadModeSetting = new VueSetting();
		uploadModeSetting.identifier = "uploadMode";
		uploadModeSetting.state = mCameraUploadEnabled ? "2" : "0";
		VueCallback<VueResponse> responseCallback = new VueCallback<VueResponse>() {
			@Override
			protected void onSuccessAction(VueResponse response) {
			}

			@Override
			protected void onFailedAction(VueErrorResponse errorResponse) {
				mCameraUploadEnabled = oldCameraSetting;
				ThreadUtil.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (mAttached && mPullDownMenu != null) {
							mPullDownMenu.setCameraEnabled(oldCameraSetting);
						}
					}
				});
			}
		};
		CameraSettingsCache.sharedInstance().updateSettingOnServer(mCameraId, uploadModeSetting, responseCallback);
		if (mPullDownMenu != null) {
			mPullDownMenu.setCameraEnabled(mCameraUploadEnabled);
		}
	}

	@Override
	public void onSoundButtonPressed() {
	}

	@Override
	public void onClosePushToTalk() {
		mPullDownMenu.setConfiguration(LiveViewPullDownMenu.CONFIGURATION_LIVE_VIEW);
	}

	@Override
	public void onCloseDownloadVideo() {

	}

	@Override
	public void onPushToTalkPressed() {
		startPushToTalk();
	}

	@Override
	public void onPushToTalkReleased() {
		stopPushToTalk();
	}

	@Override
	public void onDownloadVideoClicked(long startTime, long seconds) {
		// Starts the download with this fragment as context; the progress bar stays until
		// onVideoDownloadFinished hides it.
		VideoDownloadUtil.sharedInstance().downloadVideoForCamera(
				this,
				mCameraId,
				startTime,
				seconds);
		getVueActivity().showProgressBar();
	}

	///////////
	// Bus Notifications
	///////////
	@Subscribe
	public void onVideoDownloadFinished(VideoDownloadFinishedEvent videoDownloadFinishedEvent) {
		// Reports the outcome from the bus event and hides the progress bar shown by
		// onDownloadVideoClicked.
		if (videoDownloadFinishedEvent.isSuccess()) {
			DialogUtil.showSimpleAlert(getActivity(), "Video Download", "Your video has completed downloading", "OK");
		} else {
			DialogUtil.showSimpleAlert(getActivity(), "Video Download Failed", "Failed to download video,  please try again", "OK");
		}
		getVueActivity().hideProgressBar();
	}

	@Subscribe
	public void onSystemTick(SystemTickEvent systemTickEvent) {
		updateLiveTime();
		if (mDisplayDateInActionBar) {
			mDateNameTextToggleCounter++;
			if (mDateNameTextToggleCounter == DATE_NAME_TOGGLE_SECONDS) {
				toggleShowDate();
			} else if (mDateNameTextToggleCounter == (DATE_NAME_TOGGLE_SECONDS * 2)) {
				mDateNameTextToggleCounter = 0;
				toggleShowName();
			}
		}

		// While waking (STATE_VIDEO_ERROR with the waking-up UI; a recorded-video error shows the
		// video error UI instead), the wake command is re-sent every tick. At the timeout live is
		// attempted, which may itself land offline.
		if (mState == STATE_VIDEO_ERROR && mVideoUIState == VIDEO_STATE_WAITING_FOR_WAKEUP) {
			mCameraWakingUpTimeSeconds++;
			if (mCameraWakingUpTimeSeconds >= WAKE_UP_TIMEOUT_SECONDS) {
				startLiveStreaming();
			} else {
				wakeUpCamera(false);
			}
		}

		mNewEventLoadTimer++;
		if (mNewEventLoadTimer == LOAD_NEW_ITEMS_SECONDS) {
			mNewEventLoadTimer = 0;
			loadNewestEvents();
		}
	}

	@Subscribe
	public void onSystemFastTick(SystemFastTickEvent systemFastTickEvent) {
		if (mLiveStreaming) {
			long curTime = new Date().getTime();
			if (curTime - mLastLiveAnimationTime > LIVE_ANIMATION_TIME) {
				mLastLiveAnimationTime = curTime;
				startAnimatingLiveView();
			}
		}
		else {
			mLiveTextView.setVisibility(View.INVISIBLE);
			mLiveTextViewDisabled.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Implemented by the host activity to receive cloud button presses with the camera's id and
	 * name.
	 */
	public interface Listener {
		void onCloudButtonClicked(String cameraId, String cameraName);
	}
}
