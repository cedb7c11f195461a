/*
 * Shows a QR code for a string, together with continue and cancel buttons whose click listeners
 * the host supplies. setStringValue encodes the string into a square black-and-white bitmap as
 * wide as the default display, shows it in the image view, and recycles the bitmap it replaces.
 * cleanUp releases the last bitmap. A WriterException or IllegalArgumentException from the encoder
 * leaves the image empty instead of propagating.
 */
package com.cydenia.vue.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.cydenia.vue.R;

import java.util.Hashtable;

public class QRCodeWidget extends RelativeLayout {
    private static final String TAG = QRCodeWidget.class.getSimpleName();

    private Context mContext;
    private RelativeLayout mBaseLayout;
    private Button mContinueButton;
    private Button mCancelButton;

    private View.OnClickListener mOnCancelClickedListener;
    private View.OnClickListener mOnContinueClickedListener;

	private ImageView mQrImageView;
	private Bitmap mQRCodeBitmap;
	private Rect mFullRect;
	private Rect mQRCodeRect;
	private Rect mQRSourceRect;
    private Paint mBackgroundPaint;

    private String mStringValue;

    public QRCodeWidget(Context context) {
        super(context);
        init(context);
    }

    public QRCodeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QRCodeWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The buttons are wired here with whatever listeners are stored, which are still null at this
     * point; the setters rewire them later.
     */
    private void init(Context context) {
        mContext = context;

        mBaseLayout = (RelativeLayout)LayoutInflater.from(context).inflate(
                R.layout.qr_code_widget_layout, this);

	    mQrImageView = mBaseLayout.findViewById(R.id.qr_code_image_view);
        mContinueButton = mBaseLayout.findViewById(R.id.qr_code_continue_button);
        initContinueButtonsListener();
        mCancelButton = mBaseLayout.findViewById(R.id.qr_code_cancel_button);
        initCancelButtonsListener();

	    mQRCodeRect = new Rect();
	    mFullRect  = new Rect();
	    mQRSourceRect = new Rect();

	    mBackgroundPaint = new Paint();
	    mBackgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
    }

    public void setOnCancelClickedListener(View.OnClickListener onCancelClickedListener) {
        mOnCancelClickedListener = onCancelClickedListener;
        // The listener must be applied again because init already wired the button with the
        // earlier value.
        initCancelButtonsListener();
    }

    public void setOnContinueClickedListener(View.OnClickListener onContinueClickListener) {
        mOnContinueClickedListener = onContinueClickListener;
        initContinueButtonsListener();
    }

    private void initCancelButtonsListener()
    {
        mCancelButton.setOnClickListener(mOnCancelClickedListener);
    }

    private void initContinueButtonsListener()
    {
        mContinueButton.setOnClickListener(mOnContinueClickedListener);
    }

    public void setStringValue(String value) {
        mStringValue = value;
        createQRCode();
        invalidate();
    }

    /**
     * The code is square and sized to the display's width in pixels, so a 1080 px wide display
     * gives a 1080 by 1080 target.
     */
    private void createQRCode() {
        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        mQRCodeRect.left = 0;
        mQRCodeRect.right = width;
        mQRCodeRect.top = 0;
        mQRCodeRect.bottom = width;

        mQRSourceRect.left = 0;
        mQRSourceRect.top = 0;
	    mQRSourceRect.right = width;
	    mQRSourceRect.bottom = width;

        initializeQRCodeBitmap();
	    // Also shows null after a failed encode, which clears the previous image.
	    mQrImageView.setImageBitmap(mQRCodeBitmap);
    }

    private void initializeQRCodeBitmap() {
	    // The old bitmap is detached from the image view before it is recycled, so the view never
	    // draws a recycled bitmap.
	    if ( mQRCodeBitmap != null && !mQRCodeBitmap.isRecycled() ) {
		    mQrImageView.setImageBitmap(null);
		    mQRCodeBitmap.recycle();
		    mQRCodeBitmap = null;
	    }

	    try {
		    mQRCodeBitmap = encodeAsQRBitmap(mStringValue);
	    } catch (WriterException wex) {
		    mQRCodeBitmap = null;
		    Log.e(TAG, "error encoding qr code:" + wex.getMessage());
	    }
    }

	/**
	 * Encodes with a UTF-8 character set hint at the size held in mQRCodeRect. An
	 * IllegalArgumentException from the encoder returns null, while a WriterException passes to
	 * the caller.
	 */
	Bitmap encodeAsQRBitmap(String string) throws WriterException {
		BitMatrix result;
		try {
			Hashtable hints = new Hashtable();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
			result = multiFormatWriter.encode(string,
					BarcodeFormat.QR_CODE, mQRCodeRect.right-mQRCodeRect.left, mQRCodeRect.bottom-mQRCodeRect.top, hints);
		} catch (IllegalArgumentException iae) {
			return null;
		}
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		// Fills the pixels row by row, with set modules black and all others white. Pixel (x, y)
		// sits at y * w + x, so (5, 2) in a 1080-wide matrix lands at 2165.
		for (int y = 0; y < h; y++) {
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] =
						(result.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The row stride is the rectangle's width.
		bitmap.setPixels(pixels, 0, mQRCodeRect.right-mQRCodeRect.left, 0, 0, w, h);
		return bitmap;
	}

    /**
     * Can be called repeatedly, because the null and isRecycled checks turn later calls into
     * no-ops.
     */
    public void cleanUp() {
        if ( mQRCodeBitmap != null && !mQRCodeBitmap.isRecycled() ) {
            mQrImageView.setImageBitmap(null);
            mQRCodeBitmap.recycle();
            mQRCodeBitmap = null;
        }
    }
}
