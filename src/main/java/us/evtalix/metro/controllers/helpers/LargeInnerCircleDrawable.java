/*
 * Draws a round badge from four stacked ovals in a square of side size: a light grey outer ring, a
 * white band, a near-white thin outline and a centre filled with the given colour. Each oval is
 * inset further from the square's edges by a fraction of size. getDrawable reads the ovals back by
 * array index, so that order decides which oval gets which colour and inset.
 */
package us.evtalix.metro.controllers.helpers;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class LargeInnerCircleDrawable extends InnerCircleDrawable{

	public LargeInnerCircleDrawable(int colour, int size)
	{
		super(new Drawable[]{new ShapeDrawable(new OvalShape()), new ShapeDrawable(new OvalShape()), new ShapeDrawable(new OvalShape()), new ShapeDrawable(new OvalShape())});

		ShapeDrawable outerOutlineDrawable = (ShapeDrawable) getDrawable(0);
		ShapeDrawable outerFillDrawable = (ShapeDrawable) getDrawable(1);
		ShapeDrawable innerOutlineDrawable = (ShapeDrawable) getDrawable(2);
		ShapeDrawable innerFillDrawable = (ShapeDrawable) getDrawable(3);
		
		this.radius = size;
		
		this.setBounds(0, 0, size, size);

		
		// The width of the outer outline ring
		int ringWidth = 0;
		// With size 100 the ring is 2, the inner outline starts at 8 and the fill at 11. Each
		// (int) cast truncates, so below size 50 the ring width is 0.
		ringWidth += (int) (size * 0.02);
		int innerOutlineStartPosition = ringWidth + (int) (size * 0.06);
		int innerFillStartPosition = innerOutlineStartPosition + (int) (size * 0.03);

		outerOutlineDrawable.getPaint().setColor(Color.LTGRAY);
		outerOutlineDrawable.setBounds(0, 0, size, size);
		
		outerFillDrawable.getPaint().setColor(Color.WHITE);
		outerFillDrawable.setBounds(ringWidth, ringWidth, size - ringWidth, size - ringWidth);
		
		innerOutlineDrawable.getPaint().setColor(Color.rgb(250, 250, 250));
		innerOutlineDrawable.setBounds(innerOutlineStartPosition, innerOutlineStartPosition, size - innerOutlineStartPosition, size - innerOutlineStartPosition);
		
		innerFillDrawable.getPaint().setColor(colour);
		innerFillDrawable.setBounds(innerFillStartPosition, innerFillStartPosition, size - innerFillStartPosition, size - innerFillStartPosition);
	}

}
