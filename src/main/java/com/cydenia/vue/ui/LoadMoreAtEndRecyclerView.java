package com.cydenia.vue.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.cydenia.vue.R;

/**
 * Recycler view which loads more items when the users scrolls to the bottom. Must be set up with the parent
 * activity, so the loading spinner can be added on top of the whole page.
 */
public class LoadMoreAtEndRecyclerView extends RecyclerView {

    private static final String TAG = LoadMoreAtEndRecyclerView.class.getSimpleName();

    /**
     * Object which notifies when more items should be loaded
     */
    public interface OnLoadMoreListener {

        /**
         * Called when the end of the list is reached and more items are to be loaded
         */
        void loadMoreItems();

    }

    /** Percentage of last padding at end of list which must be shown to auto-load more items */
    private static final float END_OF_LIST_CHECK_PERCENTAGE = 0.95f;

    /**
     * Must be set through setupWithParentActivity before setLoading or scrolling is used, because
     * init creates the footer there.
     */
    private Activity mParentActivity;
    private RelativeLayout mFooterLoadingLayout;
    private RelativeLayout mParentRelativeLayout;

    private OnLoadMoreListener mOnLoadMoreListener;

    /**
     * Bottom padding height in pixels, used as the reference for how much of the end space is
     * showing.
     */
    private float mListEndPaddingHeight;
    private boolean mLoading;

    protected int mLastFirstVisibleItem;
    protected int mCurrentFirstVisibleItem;

    /**
     * Fraction (0 to 1) of the end padding shown on the last scroll. It is reset to 0 after each
     * load trigger so the same position does not trigger twice.
     */
    private float mLastEndPaddingVisiblePercentage;

    private OnScrollListener mExternalOnScrollListener;

    private int mCurrentScrollState;
    private int mLastScrollByHeight;

    /**
     * Sets up this recycler view with a parent activity so it can show the loading spinner on top of the whole activity
     * @param parentActivity Parent activity which has this recycler view
     * @param parentRelativeLayout Parent RelativeLayout which contains the recycler view
     * @param layoutManager The layout manager for the recycler view
     */
    public void setupWithParentActivity(Activity parentActivity, RelativeLayout parentRelativeLayout, LayoutManager layoutManager) {
        setLayoutManager(layoutManager);

        mParentActivity = parentActivity;
        mParentRelativeLayout = parentRelativeLayout;
        init();
    }

    private void init() {
        mListEndPaddingHeight = getContext().getResources().getDimensionPixelSize(R.dimen.activity_list_bottom_padding);
        // Inflated without a parent and then added to the parent RelativeLayout, so the spinner
        // sits over the page rather than inside the list.
        mFooterLoadingLayout = (RelativeLayout) LayoutInflater.from(mParentActivity).inflate(R.layout.load_more_recycler_view_footer, null);


        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Math.round(mListEndPaddingHeight));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        mFooterLoadingLayout.setLayoutParams(layoutParams);
        mParentRelativeLayout.addView(mFooterLoadingLayout);

        mFooterLoadingLayout.setVisibility(INVISIBLE);
    }

    /**
     * Sets the OnLoadMoreListener which notifies this class that the end of the list is reached and more
     * items should be loaded.
     * @param onLoadMoreListener Listener for when the user wants more items in the list
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Sets an onScrollListener for this recycler view
     * @param onScrollListener Scroll listener for this recycler view
     */
    @Override
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mExternalOnScrollListener = onScrollListener;

        // Wraps the external listener so the load-more checks always run. The external listener is
        // called first.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (mExternalOnScrollListener != null) {
                    mExternalOnScrollListener.onScrollStateChanged(recyclerView, newState);
                }

                onScrollStateChangedAction(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mExternalOnScrollListener != null) {
                    mExternalOnScrollListener.onScrolled(recyclerView, dx, dy);
                }

                onScrolledAction(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Sets whether or not this recycler view is loading new items
     * @param loading True if the recycler view is loading more items, false otherwise
     */
    public void setLoading(boolean loading) {
        // The caller must set this back to false once loading ends, or no further loads will
        // trigger.
        mLoading = loading;

        mFooterLoadingLayout.setVisibility(mLoading ? VISIBLE : INVISIBLE);
    }

    /**
     * Called when the list is restarted; resets the bottom padding of the list
     */
    public void listRestarted() {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                getContext().getResources().getDimensionPixelOffset(R.dimen.activity_list_bottom_padding));
    }

    /**
     * Called when no results are found. Sets the bottom padding used at the actual end of the list
     */
    public void onFoundNoResults() {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                getContext().getResources().getDimensionPixelOffset(R.dimen.activity_list_bottom_padding_end_of_list));
    }

    public int getScrollYPosition() {
        return super.computeVerticalScrollOffset();
    }

    private void onScrollStateChangedAction(RecyclerView recyclerView, int newState) {
        mCurrentScrollState = newState;

        // Covers a fling that ends at the bottom: the check made while dragging is deferred until
        // scrolling stops.
        if (mCurrentScrollState == SCROLL_STATE_IDLE) {
            if (!mLoading && (mLastEndPaddingVisiblePercentage >= END_OF_LIST_CHECK_PERCENTAGE)) {
                if (mOnLoadMoreListener != null) {

                    setLoading(true);
                    mOnLoadMoreListener.loadMoreItems();
                }

                mLastEndPaddingVisiblePercentage = 0.0f;
            }
        }
    }

    private void onScrolledAction(RecyclerView recyclerView, int dx, int dy) {

        if (recyclerView.getLayoutManager() != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            int visibleItemCount = linearLayoutManager.getChildCount();
            int totalItemCount = linearLayoutManager.getItemCount();
            int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

            mCurrentFirstVisibleItem = firstVisibleItem;
            mLastFirstVisibleItem = firstVisibleItem;

            // Only runs when the last adapter item is among the attached children, so the open
            // space below it is the list's end padding.
            if (totalItemCount > 0) {
                int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount) {

                    View lastChildView = linearLayoutManager.getChildAt(visibleItemCount - 1);
                    if (lastChildView != null) {
                        int actualLastItemY = Math.round(lastChildView.getY() + lastChildView.getHeight());

                        // Negative when the last item extends past the bottom, so it is clamped to
                        // 0.
                        int heightOfOpenSpace = recyclerView.getHeight() - actualLastItemY;
                        if (heightOfOpenSpace < 0) {
                            heightOfOpenSpace = 0;
                        }

                        // For example, a padding of 100 px with 96 px showing gives 0.96, which is
                        // at least 0.95 and so triggers a load.
                        mLastEndPaddingVisiblePercentage = (heightOfOpenSpace < mListEndPaddingHeight ? ((float) heightOfOpenSpace)/mListEndPaddingHeight : 1.0f);

                        if (!mLoading && (mLastEndPaddingVisiblePercentage >= END_OF_LIST_CHECK_PERCENTAGE)) {
                            // Nothing loads while the finger is still dragging. The idle-state
                            // handler picks that case up instead.
                            if (mCurrentScrollState != SCROLL_STATE_DRAGGING) {
                                if (mOnLoadMoreListener != null) {

                                    setLoading(true);
                                    mOnLoadMoreListener.loadMoreItems();
                                }

                                mLastEndPaddingVisiblePercentage = 0.0f;
                            }
                        }
                    }
                }
            }
        }
    }


    public LoadMoreAtEndRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LoadMoreAtEndRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadMoreAtEndRecyclerView(Context context) {
        super(context);
    }
}
