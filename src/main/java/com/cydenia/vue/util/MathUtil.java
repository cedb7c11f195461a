package com.cydenia.vue.util;

import android.graphics.Rect;

public class MathUtil {

    //////////////////////////////////////////////////////////////
    // Static Members
    //////////////////////////////////////////////////////////////
    private static final String TAG = MathUtil.class.getSimpleName();

    //////////////////////////////////////////////////////////////
    // Public Static
    //////////////////////////////////////////////////////////////

    public static double roundDownToMultiple(double value, double modValue){

        //Find the number of wholes that modValue is inside of value
        //and return that whole multiple of modValue
        //Examples: 6.5, 3.21 = (2*3.21) = 6.42
        //Examples 7.2, 2.4 = (3 * 2.4) = 7.20

        long wholeDivisor = (long) (value / modValue);

        return (wholeDivisor * modValue);

    }

    /**
     * Both edges count as inside; a null rect is never in bounds.
     */
    public static boolean isInXBounds(Rect rect, int x){
        return rect != null && (x >= rect.left && x <= rect.right);
    }


}
