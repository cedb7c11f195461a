// Stand-in for the maker's A/V library (tekniqueav): what a StreamView reports to its owner.
package com.cydenia.tekniqueav.listener;

import android.graphics.Rect;

import com.cydenia.tekniqueav.StreamView;

public interface StreamViewListener {

    void StreamViewStarted(StreamView streamView);

    void StreamViewStopped(StreamView streamView);

    void StreamViewResized(StreamView streamView, Rect newRect);

    void StreamViewFailed(StreamView streamView);
}
