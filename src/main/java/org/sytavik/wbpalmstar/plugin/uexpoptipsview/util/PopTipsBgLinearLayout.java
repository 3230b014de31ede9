package org.sytavik.wbpalmstar.plugin.uexpoptipsview.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.widget.LinearLayout;

/**
 * Draws a rounded-rectangle background in bgColor behind the children; every corner uses the same
 * cornerRadius in both axes.
 */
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
		float[] outerR = new float[]{cornerRadius,cornerRadius,
				cornerRadius,cornerRadius,cornerRadius,cornerRadius,
				cornerRadius,cornerRadius};
		bgDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
		bgDrawable.getPaint().setColor(Color.parseColor(bgColor));
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDraw(Canvas canvas) {
		// Bounds are taken from getLeft/getTop/getRight/getBottom, which are the view's position
		// in its parent, not local coordinates.
		bgDrawable.setBounds(getLeft(), getTop(), getRight(), getBottom());
		bgDrawable.draw(canvas);
		super.onDraw(canvas);
	}
}
