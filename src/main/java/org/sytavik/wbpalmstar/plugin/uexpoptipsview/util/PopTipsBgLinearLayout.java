/*
 * Draws a filled rounded rectangle behind a LinearLayout's contents, using a colour string and one
 * radius for all four corners. The constructor builds the shape once, and onDraw sizes it to the
 * view on every pass.
 */
package org.sytavik.wbpalmstar.plugin.uexpoptipsview.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.widget.LinearLayout;

public class PopTipsBgLinearLayout extends LinearLayout{
	private ShapeDrawable bgDrawable;
	private Paint paint;
	@SuppressLint("NewApi")
	public PopTipsBgLinearLayout(Context context,String bgColor,int cornerRadius) {
		super(context);
		// A LinearLayout skips onDraw by default, so without this the background would never be
		// painted.
		setWillNotDraw(false);
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(20);
		// The eight values are the x and y radius of each of the four corners, so every corner
		// gets the same rounding.
		float[] outerR = new float[]{cornerRadius,cornerRadius,
				cornerRadius,cornerRadius,cornerRadius,cornerRadius,
				cornerRadius,cornerRadius};
		bgDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
		// Color.parseColor throws IllegalArgumentException if the string is not a colour format it
		// recognises.
		bgDrawable.getPaint().setColor(Color.parseColor(bgColor));
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDraw(Canvas canvas) {
		// The canvas is in the view's own coordinates, so the bounds are (0, 0, width, height).
		bgDrawable.setBounds(0, 0, getWidth(), getHeight());
		// The background is painted first so that whatever super.onDraw draws lands on top of it.
		bgDrawable.draw(canvas);
		super.onDraw(canvas);
	}
}
