package com.cydenia.vue;

import android.app.Application;

import com.cydenia.vue.cache.CameraCache;
import com.cydenia.vue.cache.CameraSettingsCache;
import com.cydenia.vue.cache.CameraThumbCache;
import com.cydenia.vue.cache.EventCache;
import com.cydenia.vue.cache.ThumbnailCache;
import com.cydenia.vue.cache.ThumbnailImageCache;
import com.cydenia.vue.util.AudioCaptureUtil;
import com.cydenia.vue.util.BusNotificationUtils;
import com.cydenia.vue.util.CameraDiscoveryUtil;
import com.cydenia.vue.util.ConcurrentUseHelper;
import com.cydenia.vue.util.ImageUtil;
import com.cydenia.vue.util.SettingsUtil;
import com.cydenia.vue.util.SystemTimerUtil;
import com.cydenia.vue.util.VideoDownloadUtil;
import com.cydenia.vue.util.VideoStreamingUtil;
import com.cydenia.vue.util.VueSaveBitmapUtil;
import com.cydenia.vuesdk.VueSDK;

/**
 * Sets up the SDK and every shared util and cache before any screen or service asks for them.
 */
public class GenieApplication extends Application {

    /**
     * Android runs this once per process before any activity or service is created, so every
     * sharedInstance() set up below is ready when a screen first asks for it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        VueSDK.initialize(this);

        // SystemTimerUtil posts on the bus, so the bus comes first.
        BusNotificationUtils.inizialize(this);
        SystemTimerUtil.initialise(this);
        SettingsUtil.initialize(this);

        ImageUtil.initialize(this);
        // This must stay before CameraSettingsCache, because on a new cache version that cache
        // clears the saved bitmaps.
        VueSaveBitmapUtil.initialize(this);
        VideoStreamingUtil.initialize(this);
        VideoDownloadUtil.initialize(this);
        AudioCaptureUtil.initialize(this);
        CameraDiscoveryUtil.initialize(this);
        ConcurrentUseHelper.initialize(this);

        // The caches come after the utils and before CameraSettingsCache, since that last step may
        // clear them.
        CameraCache.initialize(this);
        CameraThumbCache.initialize(this);
        EventCache.initialize(this);
        ThumbnailCache.initialize(this);
        ThumbnailImageCache.initialize(this);
        // Last: on a new cache version it clears the saved bitmaps and the caches above.
        CameraSettingsCache.initialize(this);
    }
}
