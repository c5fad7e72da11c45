/*
 * Draws one bitmap marker on a Baidu map at a latitude/longitude fixed at construction. On each
 * non-shadow draw pass it projects that position to screen pixels, and it passes touch handling
 * straight to the base overlay.
 */
package com.rallevel.car.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;

public class CurrentLocationOverlay extends Overlay {
	private double				lat;
	private double				lng;
	private Bitmap				bmp;
	/**
	 * Half the side, in pixels, of the square built around the projected point.
	 */
	private final int			mRadius	= 20;											// 覆盖物半径

	LinearLayout				layout;

	public CurrentLocationOverlay(Bitmap bmp, double lng, double lat, LinearLayout linearLayout) {
		this.lat = lat;
		this.lng = lng;
		this.bmp = bmp;

		layout = linearLayout;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		if (!shadow) {
			// GeoPoint takes integer microdegrees, so degrees are scaled by 1E6 and truncated; for
			// example, 39.915 becomes 39915000.
			GeoPoint geoPoint = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			Point ptCenterLoc = new Point();
			projection.toPixels(geoPoint, ptCenterLoc);

			RectF rect = new RectF(ptCenterLoc.x - mRadius, ptCenterLoc.y - mRadius, ptCenterLoc.x + mRadius,
					ptCenterLoc.y + mRadius);

			Paint paintFill = new Paint();
			paintFill.setARGB(250, 255, 0, 0);
			paintFill.setAntiAlias(true);
			paintFill.setFakeBoldText(true);

			Paint paintRound = new Paint();
			paintRound.setColor(Color.BLUE);
			paintRound.setAntiAlias(true);// 去除锯齿
			paintRound.setAlpha(80);

			// The bitmap's top-left corner is placed 10 px left of the projected point and level
			// with it, so the image hangs below that point.
			canvas.drawBitmap(bmp, ptCenterLoc.x - 10, ptCenterLoc.y, null);

		}
		super.draw(canvas, mapView, shadow);
	}

	// 如果想自己处理整个屏幕上的触控事件，就覆写下面的函数
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return super.onTouchEvent(e, mapView);
	}

}
