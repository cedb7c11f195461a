// Stands in for android.support.v7.widget.RecyclerView: a ListView that shows a RecyclerView.Adapter's rows and reports scrolls.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class RecyclerView extends ListView {

    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    // The same values as AbsListView's idle and touch-scroll states.
    public static final int SCROLL_STATE_IDLE = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    public static final int SCROLL_STATE_DRAGGING = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private BaseAdapter mListAdapter;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public long getItemId(int position) {
            return NO_ID;
        }

        public final void notifyDataSetChanged() {
            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    public abstract static class LayoutManager {

        RecyclerView mRecyclerView;

        public int getChildCount() {
            return mRecyclerView != null ? mRecyclerView.getChildCount() : 0;
        }

        public View getChildAt(int index) {
            return mRecyclerView != null ? mRecyclerView.getChildAt(index) : null;
        }

        public int getItemCount() {
            return mRecyclerView != null && mRecyclerView.mAdapter != null ? mRecyclerView.mAdapter.getItemCount() : 0;
        }
    }

    public abstract static class OnScrollListener {

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    private Adapter<ViewHolder> mAdapter;
    private LayoutManager mLayoutManager;
    private final Map<View, ViewHolder> mHolders = new HashMap<>();

    private int mLastFirstPosition = NO_POSITION;
    private int mLastLastPosition = NO_POSITION;
    private int mLastScrollOffset;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDivider(null);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (mLayoutManager != null) {
            mLayoutManager.mRecyclerView = null;
        }
        mLayoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.mRecyclerView = this;
        }
    }

    public LayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter<?> adapter) {
        if (mAdapter != null) {
            mAdapter.mListAdapter = null;
        }
        mAdapter = (Adapter<ViewHolder>) adapter;
        mHolders.clear();
        if (adapter == null) {
            super.setAdapter(null);
            return;
        }
        // The ListView asks for rows; each row is a view holder's itemView, created once and bound again as it is reused.
        adapter.mListAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mAdapter.getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return mAdapter.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = convertView != null ? mHolders.get(convertView) : null;
                if (holder == null) {
                    // The view type is always 0, because this Adapter has no getItemViewType,
                    // whereas the library passes the type of each position.
                    holder = mAdapter.onCreateViewHolder(parent, 0);
                    mHolders.put(holder.itemView, holder);
                }
                mAdapter.onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };
        super.setAdapter(adapter.mListAdapter);
    }

    public void setOnScrollListener(final OnScrollListener listener) {
        if (listener == null) {
            super.setOnScrollListener(null);
            return;
        }
        super.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listener.onScrollStateChanged(RecyclerView.this, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Like RecyclerView, reports a scroll when the rows move or the visible range changes after a layout.
                int first = visibleItemCount > 0 ? firstVisibleItem : NO_POSITION;
                int last = visibleItemCount > 0 ? firstVisibleItem + visibleItemCount - 1 : NO_POSITION;
                // The offset assumes that every row above is as tall as the first visible one, so
                // dy is exact only for rows of equal height; the library reports the real pixel
                // change.
                int offset = visibleItemCount > 0 ? firstVisibleItem * getChildAt(0).getHeight() - getChildAt(0).getTop() : 0;
                int dy = offset - mLastScrollOffset;
                if (dy != 0 || first != mLastFirstPosition || last != mLastLastPosition) {
                    mLastFirstPosition = first;
                    mLastLastPosition = last;
                    mLastScrollOffset = offset;
                    listener.onScrolled(RecyclerView.this, 0, dy);
                }
            }
        });
    }

    public void scrollToPosition(int position) {
        setSelection(position);
    }

    // Brings the row into view and ends, as RecyclerView's does; ListView's smooth scroll keeps waiting for a row that a tall bottom padding hides.
    @Override
    public void smoothScrollToPosition(int position) {
        setSelection(position);
    }
}
