// Stands in for android.support.v7.widget.LinearLayoutManager: reads the rows that its RecyclerView (a ListView) shows.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public int findFirstVisibleItemPosition() {
        return getChildCount() > 0 ? mRecyclerView.getFirstVisiblePosition() : RecyclerView.NO_POSITION;
    }
}
