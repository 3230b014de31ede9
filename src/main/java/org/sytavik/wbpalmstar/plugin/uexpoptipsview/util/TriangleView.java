/*
 * Fills a downward-pointing triangle in a given colour, with mRadius as the distance from each top
 * corner to the middle and from the top edge to the apex.
 */
package org.sytavik.wbpalmstar.plugin.uexpoptipsview.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class TriangleView extends View{
	private Paint paint = new Paint();
	private Path path;
	private int mRadius; 
	public TriangleView(Context context,String bgColor,int radius) {
		super(context);
		mRadius = radius;
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor(bgColor));
		paint.setStyle(Paint.Style.FILL);
		path = new Path();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Reset first, so that a redraw does not add another triangle to the path.
		path.reset();
		path.moveTo(0, 0);
		path.lineTo(mRadius*2, 0);
		// The apex sits at (r, r), so the triangle spans 2r by r. With radius 10 the corners are
		// (0,0), (20,0) and (10,10).
		path.lineTo(mRadius, mRadius);
		path.close();
		canvas.drawPath(path, paint);
	}
}
