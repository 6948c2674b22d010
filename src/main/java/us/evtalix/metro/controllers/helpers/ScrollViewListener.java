/*
 * Callbacks for a horizontal scroll view's offset changes, with old and new positions, and for the
 * touch event that releases a scroll.
 */
package us.evtalix.metro.controllers.helpers;

import android.view.MotionEvent;

public interface ScrollViewListener {
    void onScrollChanged(ObservableHorizontalScrollView scrollView,
            int x, int y, int oldx, int oldy);
    
    void onScrollRelease(ObservableHorizontalScrollView scrollView, MotionEvent event);
}
