/*
 * Wraps one Otto event bus for the whole process, created by inizialize and reached through
 * sharedInstance, which throws until then. register, unregister and postEvent are each handed to
 * ThreadUtil.executeOnMainThread, matching the default Otto bus's main-thread enforcement.
 */
package com.cydenia.vue.util;

import android.content.Context;
import android.util.Log;

import com.squareup.otto.Bus;

public class BusNotificationUtils
{
    private static final String TAG = BusNotificationUtils.class.getSimpleName();

    // instance
    private static BusNotificationUtils sBusNotificationUtils;

    public static void inizialize(Context context)
    {
        sBusNotificationUtils = new BusNotificationUtils(context);
    }

    private Context mContext;
    private Bus mBus;

    private BusNotificationUtils(Context context)
    {
        mContext = context;
        mBus = new Bus();
    }

    /**
     * Lets callers check first, since sharedInstance would otherwise throw.
     */
    public static boolean isInitialised()
    {
        return sBusNotificationUtils != null;
    }

    public static BusNotificationUtils sharedInstance()
    {
        if(sBusNotificationUtils == null)
        {
            throw new RuntimeException("BusNotificationUtils must be initialized in GenieApplication");
        }

        return sBusNotificationUtils;
    }

    public void unregister(final Object object)
    {
        ThreadUtil.executeOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    mBus.unregister(object);
                }
                catch(IllegalArgumentException ex)
                {
                    // Otto throws IllegalArgumentException when the object was never registered;
                    // this logs and swallows it, so a repeated unregister is harmless.
                    Log.e(TAG, "Bus not registered:" + ex.getMessage());
                }
            }
        });
    }

    public void register(final Object object)
    {
        ThreadUtil.executeOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                mBus.register(object);
            }
        });
    }

    public void postEvent(final Object object)
    {
        ThreadUtil.executeOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Subscribers are called inside this runnable, so handlers run on whatever thread
                // runs it.
                mBus.post(object);
            }
        });
    }

    /**
     * Callers using the bus directly bypass the main-thread hand-off above.
     */
    public Bus getBus()
    {
        return mBus;
    }
}
