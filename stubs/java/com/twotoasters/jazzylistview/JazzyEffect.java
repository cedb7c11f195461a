// Stand-in for twotoasters JazzyListView's JazzyEffect: how a row is animated as it comes into view.
package com.twotoasters.jazzylistview;

import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * Unlike JazzyListView's, these methods take no position or scroll direction.
 */
public interface JazzyEffect {

    /** Puts the row in its starting look. */
    void initView(View item);

    /** Adds to the animator what brings the row to its normal look. */
    void setupAnimation(View item, ViewPropertyAnimator animator);
}
