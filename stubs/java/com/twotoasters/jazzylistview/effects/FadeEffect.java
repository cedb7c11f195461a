// Stand-in for twotoasters JazzyListView's FadeEffect: a row fades in as it comes into view.
package com.twotoasters.jazzylistview.effects;

import android.view.View;
import android.view.ViewPropertyAnimator;

import com.twotoasters.jazzylistview.JazzyEffect;

public class FadeEffect implements JazzyEffect {

    @Override
    public void initView(View item) {
        item.setAlpha(0f);
    }

    @Override
    public void setupAnimation(View item, ViewPropertyAnimator animator) {
        animator.alpha(1f);
    }
}
