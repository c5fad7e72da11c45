/*
 * Draws one bitmap at a fixed GeoPoint on a Baidu map on every draw pass, shadow pass included.
 */
package com.rallevel.car.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;

public class MyOverLay extends Overlay {
	Bitmap bmp;
	GeoPoint point;

	public MyOverLay(Bitmap bt, GeoPoint point) {
		bmp = bt;
		this.point = point;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		// No Point is passed in for reuse, so the one returned by the projection is used.
		Point po = projection.toPixels(point, null);
		Paint paint = new Paint();
		// The top-left corner sits 15 px left of the projected point and level with it.
		canvas.drawBitmap(bmp, po.x - 15, po.y, paint);
		super.draw(canvas, mapView, shadow);
	}
	

}
