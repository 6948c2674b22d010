/*
 * Passes the scroll view's scroll changes and touch releases on to one optional listener, set
 * after construction. With no listener set, both hooks behave exactly as a plain
 * HorizontalScrollView.
 */
package us.evtalix.metro.controllers.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that tells its ScrollViewListener of each scroll and of the release of
 * the touch that drove it.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {
    private ScrollViewListener scrollViewListener = null;

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Super handles the event first, so any fling it starts is already under way when the
        // listener hears the release. Its result is returned unchanged.
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        // CANCEL also counts as a release, so a gesture that a parent takes over still reports its
        // end.
        if (scrollViewListener != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            scrollViewListener.onScrollRelease(this, event);
        }
        return handled;
    }
}
