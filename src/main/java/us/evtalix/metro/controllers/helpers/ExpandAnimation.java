/*
 * Animates a child's LinearLayout weight between two values, growing or shrinking it inside its
 * parent.
 */
package us.evtalix.metro.controllers.helpers;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ExpandAnimation extends Animation {

    private final float startWeight;
    private final float deltaWeight;
    private ViewGroup content;

    public ExpandAnimation(float startWeight, float endWeight, ViewGroup content) {
        this.startWeight = startWeight;
        // Storing the difference lets each frame compute start + delta × time; from 0 to 1 at time
        // 0.5 the weight is 0.5.
        this.deltaWeight = endWeight - startWeight;
        this.content = content;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        LinearLayout.LayoutParams lp =
            (LinearLayout.LayoutParams) content.getLayoutParams();
            // The cast assumes the view sits in a LinearLayout; a view with no layout params yet
            // is left alone.
            if (lp != null) {
                lp.weight = (startWeight + (deltaWeight * interpolatedTime));
                content.setLayoutParams(lp);
            }
    }

    @Override
    public boolean willChangeBounds() {
        // True because changing the weight resizes the view while the animation runs.
        return true;
    }
}
