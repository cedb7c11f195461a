// Stand-in for twotoasters JazzyListView: a ListView that runs its transition effect on rows as they come into view.
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ListAdapter;
import android.widget.ListView;

public class JazzyListView extends ListView {

    private static final int DURATION_MS = 600;

    private JazzyEffect mTransitionEffect;
    // positions shown at the last layout or scroll
    private int mFirstShown = -1;
    private int mLastShown = -1;

    public JazzyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(JazzyEffect transitionEffect) {
        mTransitionEffect = transitionEffect;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mFirstShown = -1;
        mLastShown = -1;
        super.setAdapter(adapter);
    }

    // AbsListView calls this after each layout and scroll of its rows.
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int first = getFirstVisiblePosition();
        int count = getChildCount();
        for (int i = 0; i < count && mTransitionEffect != null; i++) {
            if (first + i < mFirstShown || first + i > mLastShown) {
                View row = getChildAt(i);
                mTransitionEffect.initView(row);
                ViewPropertyAnimator animator = row.animate().setDuration(DURATION_MS);
                mTransitionEffect.setupAnimation(row, animator);
                animator.start();
            }
        }
        mFirstShown = first;
        mLastShown = first + count - 1;
    }
}
