/*
 * Defers recycling of bitmaps that are still being used. Users mark a bitmap with setBitmapInUse
 * and release it with removeBitmapInUse. safeRecycleBitmap recycles at once when no use is
 * recorded, and otherwise parks the bitmap until the last use is released. All list access goes
 * through one static lock.
 */
package com.cydenia.vue.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class ConcurrentUseHelper
{
    private static final String TAG = ConcurrentUseHelper.class.getSimpleName();
    private static final Object mBitmapLock = new Object();
    // instance
    private static ConcurrentUseHelper sConcurrentUseHelper;

    public static void initialize(Context context)
    {
        sConcurrentUseHelper = new ConcurrentUseHelper(context);
    }

    public static ConcurrentUseHelper sharedInstance()
    {
        if(sConcurrentUseHelper == null)
        {
            throw new RuntimeException("ConcurrentUseHelper must be initialized in the apps application class before use.");
        }

        return sConcurrentUseHelper;
    }

    private Context mContext;
    /**
     * May hold the same bitmap several times, one entry per outstanding use.
     */
    private ArrayList<Bitmap> mInUseBitmaps;
    private ArrayList<Bitmap> mBitmapsPendingRecycle;

    private ConcurrentUseHelper(Context context)
    {
        mContext = context;
        mInUseBitmaps = new ArrayList<>();
        mBitmapsPendingRecycle = new ArrayList<>();
    }

    public void setBitmapInUse(Bitmap bmp)
    {
        if(bmp != null)
        {
            synchronized (mBitmapLock)
            {
                mInUseBitmaps.add(bmp);
            }
        }
    }

    public void removeBitmapInUse(Bitmap bmp)
    {
        if(bmp != null)
        {
            synchronized (mBitmapLock)
            {
                // A pending bitmap is recycled once its last use is released.
                mInUseBitmaps.remove(bmp);
                // remove drops only one entry. A bitmap marked in use twice and then passed to
                // safeRecycleBitmap survives the first release and is recycled at the second.
                if (!mInUseBitmaps.contains(bmp) && mBitmapsPendingRecycle.contains(bmp))
                {
                    bmp.recycle();
                    mBitmapsPendingRecycle.remove(bmp);
                }
            }
        }
    }

    public void safeRecycleBitmap(Bitmap bmp)
    {
        if(bmp != null)
        {
            synchronized (mBitmapLock)
            {
                if (mInUseBitmaps.contains(bmp))
                {
                    mBitmapsPendingRecycle.add(bmp);
                } else
                {
                    // No recorded use, so it is recycled immediately, while the lock is still
                    // held.
                    bmp.recycle();
                }
            }
        }
    }
}
