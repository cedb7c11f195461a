package com.cydenia.vuesdk.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Static main-thread posting for the SDK; needs no initialisation. Always posts, even on the main
 * thread, so the runnable never runs inside the call.
 */
public class VueThreadUtil {

    public static void executeOnMainThread(Runnable runnable) {
        // The Handler is made per call and not kept, so a runnable posted here cannot be removed
        // later.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void executeOnMainThreadDelayed(Runnable runnable, long delayInMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayInMillis);
    }
}
