/*
 * Displays a bitmap cropped to a circle whose diameter is the view's larger measured dimension.
 * The bitmap comes either from a drawable resource or from an image path through ImageUtil. Both
 * loaders scale it so its shorter side matches that size, then hand it to ImageUtil to cut the
 * circle, optionally desaturated for file images.
 */
package com.cydenia.vue.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.cydenia.vue.util.ImageUtil;

public class RoundedImageView extends ImageView {

    private static final String TAG = RoundedImageView.class.getSimpleName();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Never desaturates and scales without filtering, unlike setImageFileBitmap.
     */
    public void setImageResourceBitmap(int id) {
        // decodeResource returns null if the id is not a bitmap; the current image is then left
        // alone, as in setImageFileBitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
        if (bitmap == null) {
            return;
        }
        // Measuring with an unspecified spec gives the view's own preferred size even before
        // layout. The larger dimension becomes the diameter, which must be positive because
        // createScaledBitmap rejects zero sizes.
        this.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int viewSize = Math.max(this.getMeasuredWidth(), this.getMeasuredHeight());

        int destWidth = 0, destHeight = 0;
        // Scales the shorter side to viewSize and keeps the aspect ratio, so a 400 by 200 bitmap
        // with viewSize 100 becomes 200 by 100.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            destWidth = Math.round((float)viewSize * ((float)bitmap.getWidth() / (float)bitmap.getHeight()));
            destHeight = viewSize;
        } else {
            destWidth = viewSize;
            destHeight = Math.round((float)viewSize * ((float)bitmap.getHeight() / (float)bitmap.getWidth()));
        }

        Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, false);
        Bitmap croppedBitmap = getCroppedRoundedBitmap(resizeBitmap, viewSize, viewSize, false);
        // Only the circle is displayed, so the scaled intermediate is recycled once it has been
        // cropped.
        resizeBitmap.recycle();
        setImageBitmap(croppedBitmap);
    }

    /**
     * If nothing loads from imagePath, an error is logged and the current image stays. desaturate
     * chooses the desaturated circle.
     */
    public void setImageFileBitmap(String imagePath, boolean desaturate) {
        Bitmap bitmap = ImageUtil.sharedInstance().loadImageFromContextPath(imagePath);
        if (bitmap == null) {
            Log.e(TAG, "cannot locate bitmap at: "+ imagePath);
        } else {
            this.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int viewSize = Math.max(this.getMeasuredWidth(), this.getMeasuredHeight());

            int destWidth = 0, destHeight = 0;
            if (bitmap.getWidth() > bitmap.getHeight()) {
                destWidth = Math.round((float)viewSize * ((float)bitmap.getWidth() / (float)bitmap.getHeight()));
                destHeight = viewSize;
            } else {
                destWidth = viewSize;
                destHeight = Math.round((float)viewSize * ((float)bitmap.getHeight() / (float)bitmap.getWidth()));
            }

            // Scales with filtering, unlike the resource variant.
            Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
            Bitmap croppedBitmap = getCroppedRoundedBitmap(resizeBitmap, viewSize, viewSize, desaturate);
            resizeBitmap.recycle();
            setImageBitmap(croppedBitmap);
        }
    }

    /**
     * Both ImageUtil calls receive the target diameter as width and height.
     */
    private Bitmap getCroppedRoundedBitmap(Bitmap bmp, int newWidth, int newHeight, boolean desaturate) {
        Bitmap result;
        if ( desaturate ) {
            result = ImageUtil.sharedInstance().createCircleDesaturatedBitmap(bmp, newWidth, newHeight);
        } else {
            result = ImageUtil.sharedInstance().createCircleBitmap(bmp, newWidth, newHeight);
        }
        return result;
    }
}
