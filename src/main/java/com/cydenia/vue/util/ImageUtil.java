package com.cydenia.vue.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Process-wide helper for bitmap cropping, loading and saving; reach it through sharedInstance()
 * after initialize() has run.
 */
public class ImageUtil {

    //////////////////////////////////////////////////////////////
    // Static Members
    //////////////////////////////////////////////////////////////
    private static final String TAG = ImageUtil.class.getSimpleName();
    private static ImageUtil sImageUtils;

    //////////////////////////////////////////////////////////////
    // Public Statics
    //////////////////////////////////////////////////////////////
    public static void initialize(Context context){
        // Calling initialize again replaces the shared instance, and with it the stored context.
        sImageUtils = new ImageUtil(context);
    }

    /**
     * Throws rather than returning null so a missing initialize() call fails at the first use
     * instead of later.
     */
    public static ImageUtil sharedInstance(){
        if(sImageUtils == null){
            throw new RuntimeException("ImageUtils must be initialized in the Application Class");
        }
        return sImageUtils;
    }

    //////////////////////////////////////////////////////////////
    // Members
    //////////////////////////////////////////////////////////////
    private Context mContext;


    //////////////////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////////////////
    private ImageUtil(Context context){
        mContext = context;
    }

    //////////////////////////////////////////////////////////////
    // Public Methods
    //////////////////////////////////////////////////////////////

    public Bitmap centerCropBitmap(Bitmap srcBmp, int size){
        Bitmap croppedBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(croppedBmp);
        canvas.drawARGB(0, 0, 0, 0);

        final Rect destRect = new Rect(0, 0, size, size);

        Rect srcRect;
        // A square source takes this branch, which gives an xOffset of 0 when size equals its
        // width.
        if(srcBmp.getWidth() < srcBmp.getHeight()){
            // Example: a 100x300 bitmap with size 100 gives yOffset = round(150 - 50) = 100, so
            // rows 100..200 are copied.
            int yOffset = Math.round((srcBmp.getHeight() / 2f) - (size / 2f));
            srcRect = new Rect(0, yOffset, size, yOffset + size);
        } else {
            int xOffset = Math.round((srcBmp.getWidth() / 2f) - (size / 2f));
            srcRect = new Rect(xOffset, 0, xOffset + size, size);

        }

        canvas.drawBitmap(srcBmp, srcRect, destRect, null);
        return croppedBmp;
    }
    /**
     * Result is min(width, height) square, transparent outside a circle that touches all four
     * edges.
     */
    public Bitmap createCircleBitmap(Bitmap srcBmp, int width, int height){

        int size = Math.min(width, height);

        //Crop the bitmap so its a square with the dimensions of the smallest side (prevents scaling)
        Bitmap croppedBitmap = centerCropBitmap(srcBmp, size);

        //Create an empty bitmap to store our smallest x smallest circle cropped image
        Bitmap outputBmp = Bitmap.createBitmap(size,
                size, Bitmap.Config.ARGB_8888);

        //Setup the actual cropping
        Canvas canvas = new Canvas(outputBmp);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, size, size);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        //Clear anything that is on the canvas
        canvas.drawARGB(0, 0, 0, 0);

        //Draw a circle that we are going to mask the source image by
        paint.setColor(Color.parseColor("#BAB399"));
        // Only the alpha of this circle matters, since SRC_IN below keeps the image where the
        // circle was drawn and drops the rest.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        //Set the mode to draw only inside the circle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        //Draw the cropped image so only the circle is displayed
        canvas.drawBitmap(croppedBitmap, rect, rect, paint);

        // Safe to free only because croppedBitmap was made in this method and is not returned;
        // srcBmp is left untouched.
        croppedBitmap.recycle();
        return outputBmp;
    }

    /**
     * Same steps as createCircleBitmap, but the paint also turns the image grey before masking.
     */
    public Bitmap createCircleDesaturatedBitmap(Bitmap srcBmp, int width, int height){

        int size = Math.min(width, height);

        //Crop the bitmap so its a square with the dimensions of the smallest side (prevents scaling)
        Bitmap croppedBitmap = centerCropBitmap(srcBmp, size);

        //Create an empty bitmap to store our smallest x smallest circle cropped image
        Bitmap outputBmp = Bitmap.createBitmap(size,
                size, Bitmap.Config.ARGB_8888);

        //Setup the actual cropping
        Canvas canvas = new Canvas(outputBmp);

        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 maps every pixel to its grey value; the filter also applies to the mask
        // circle, which is harmless because only its alpha is used.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);

        final Paint paint = new Paint();
        paint.setColorFilter(f);

        final Rect rect = new Rect(0, 0, size, size);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        //Clear anything that is on the canvas
        canvas.drawARGB(0, 0, 0, 0);

        //Draw a circle that we are going to mask the source image by
        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        //Set the mode to draw only inside the circle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        //Draw the cropped image so only the circle is displayed
        canvas.drawBitmap(croppedBitmap, rect, rect, paint);

        croppedBitmap.recycle();
        return outputBmp;
    }


    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    public Bitmap loadImageFromPath(String path){
        File imgFile = new File(path);

        Bitmap bitmap = null;

        if(imgFile.exists()){
            bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        } else {
            Log.e(TAG, "Image File Not Found at path " + path);
        }

        return bitmap;
    }

    /**
     * Path is a file name in the app's private files directory; returns null if it cannot be
     * opened.
     */
    public Bitmap loadImageFromContextPath(String path){
        Bitmap bitmap = null;

        try {
            InputStream content = mContext.openFileInput(path);
            bitmap = BitmapFactory.decodeStream(content);
            content.close();
        } catch (IOException ex) {
            Log.i(TAG, "Bitmap not found at path: " + ex.getMessage());
        }

        return bitmap;
    }

    /**
     * Writes a JPEG at quality 90 to a vue_snapshots folder on external storage and registers it
     * with the media store; failures are only printed.
     */
    public void saveSnapshot(Bitmap snapshotBitmap){

        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/vue_snapshots");
        myDir.mkdirs();
        // Millisecond timestamp names keep snapshots from overwriting each other unless two are
        // saved in the same millisecond.
        String fname = "Snapshot-"+  new Date().getTime() +".jpg";
        File file = new File (myDir, fname);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);

            // A recycled bitmap cannot be compressed, so in that case an empty file is left behind
            // and nothing is registered.
            if(!snapshotBitmap.isRecycled()){
                snapshotBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

                ContentValues image = new ContentValues();

                image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                image.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());

                mContext.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        image);
            }

            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
        }
    }
}
