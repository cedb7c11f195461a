/*
 * Loads font files from the app's "fonts/" asset folder and caches each Typeface by filename in a
 * lazily created singleton, so repeated lookups reuse one instance.
 */
package com.cydenia.vue.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class TypefaceUtil {
    private static TypefaceUtil sTypefaceUtil;

    private HashMap<String, Typeface> mTypefaceMap = new HashMap<String, Typeface>();

    public static TypefaceUtil sharedInstance() {
        if (sTypefaceUtil == null) {
            sTypefaceUtil = new TypefaceUtil();
        }
        return sTypefaceUtil;
    }

    private TypefaceUtil() {
        // Prevent instantiation from outside
    }

    public Typeface getTypefaceForFilename(Context context, String filename) {
        Typeface typeface = mTypefaceMap.get(filename);
        // On a cache miss the asset is loaded; a null result is not cached, so the next call tries
        // the load again.
        if (typeface == null) {
            String fullTypefaceFilename = "fonts/" + filename;
            typeface = Typeface.createFromAsset(context.getAssets(), fullTypefaceFilename);
            if (typeface != null) {
                mTypefaceMap.put(filename, typeface);
            }
        }
        return typeface;
    }

}
