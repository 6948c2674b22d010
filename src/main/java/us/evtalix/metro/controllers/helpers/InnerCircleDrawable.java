/*
 * Draws a white disc with a smaller coloured disc inset by 15% on each side, as a two-layer
 * drawable, and can render that to a square bitmap. AddToMapTask turns such bitmaps into stop
 * dots.
 */
package us.evtalix.metro.controllers.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;

public class InnerCircleDrawable extends LayerDrawable {
    /**
     * Used as the full width and height of the square, not as half of it.
     */
    protected int radius;

    protected InnerCircleDrawable(Drawable[] layers) {
        super(layers);
    }

    public InnerCircleDrawable(int color, int radius) {
        super(new Drawable[]{new ShapeDrawable(new OvalShape()), new ShapeDrawable(new OvalShape())});

        ShapeDrawable main = (ShapeDrawable) this.getDrawable(0);
        ShapeDrawable inner = (ShapeDrawable) this.getDrawable(1);

        this.radius = radius;

        this.setBounds(0, 0, radius, radius);

        main.getPaint().setColor(0xFFFFFFFF);
        main.setBounds(0, 0, radius, radius);

        inner.getPaint().setColor(color);
        // With radius 30 the inset is (int) 4.5 = 4, so the inner disc spans 4 to 26.
        inner.setBounds((int) (radius * 0.15), (int) (radius * 0.15), radius - (int) (radius * 0.15), radius - (int) (radius * 0.15));
    }

    public Bitmap makeBitmap(){
        // ARGB_8888 keeps the corners outside the white disc transparent.
        Bitmap res = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
        Canvas current = new Canvas(res);

        // Bounds are reset before drawing so any change made elsewhere does not alter the bitmap.
        this.setBounds(0, 0, radius, radius);
        this.draw(current);

        return res;
    }


    /**
     * Returns a bitmap copy of this drawable that is drawn centred instead of being scaled.
     */
    public Drawable makeUnscaleable(Resources resources) {
        BitmapDrawable bd = new BitmapDrawable(resources, this.makeBitmap());
        // Centre gravity makes the bitmap draw at its own size in the middle of its bounds instead
        // of stretching.
        bd.setGravity(Gravity.CENTER);
        return bd;
    }
}
