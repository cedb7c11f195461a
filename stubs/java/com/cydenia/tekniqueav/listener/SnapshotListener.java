// Stand-in for the maker's A/V library (tekniqueav): receives a StreamView snapshot, null when there is none.
package com.cydenia.tekniqueav.listener;

import android.graphics.Bitmap;

public interface SnapshotListener {

    void onSnapshotComplete(Bitmap snapshot);
}
