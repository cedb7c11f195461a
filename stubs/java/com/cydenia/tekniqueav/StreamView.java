// Stand-in for the maker's A/V library (tekniqueav, a renderer: plain stand-in): shows a plain frame naming the stream address instead of the decoded stream.
package com.cydenia.tekniqueav;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.cydenia.tekniqueav.listener.SnapshotListener;
import com.cydenia.tekniqueav.listener.StreamViewListener;

import java.io.IOException;

public class StreamView extends View {

    private final StreamViewListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mAddress;
    private boolean mStreaming;

    public StreamView(Context context, StreamViewListener listener, KGLSetup setup) {
        super(context);
        mListener = listener;
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
    }

    public void startStreamingAtAddress(String address) {
        mAddress = address;
        mStreaming = true;
        setContentDescription(address);
        invalidate();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStreaming && mListener != null) {
                    mListener.StreamViewStarted(StreamView.this);
                }
            }
        });
    }

    public boolean isStreaming() {
        return mStreaming;
    }

    /** Hands back, on the main thread, a bitmap of what the view shows. */
    public void takeSnapshot(final SnapshotListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap snapshot = null;
                if (getWidth() > 0 && getHeight() > 0) {
                    snapshot = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    draw(new Canvas(snapshot));
                }
                listener.onSnapshotComplete(snapshot);
            }
        });
    }

    public void close() throws IOException {
        mHandler.removeCallbacksAndMessages(null);
        if (mStreaming) {
            mStreaming = false;
            invalidate();
            if (mListener != null) {
                mListener.StreamViewStopped(this);
            }
        }
    }

    public void notifyViewDestroyed() {
        mHandler.removeCallbacksAndMessages(null);
        mStreaming = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mStreaming) {
            canvas.drawColor(Color.rgb(0x26, 0x32, 0x38));
            canvas.drawText(mAddress, getWidth() / 2f, getHeight() / 2f, mTextPaint);
        }
    }
}
