// Stand-in for the map SDK (com.baidu.mapapi): draws a route as a line.
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

public class RouteOverlay extends Overlay {
	private MKRoute mRoute;

	public RouteOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKRoute route) {
		mRoute = route;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mRoute == null) {
			return;
		}
		Paint paint = new Paint();
		paint.setColor(0xC03060E0);
		paint.setStrokeWidth(6);
		paint.setAntiAlias(true);
		Point a = mapView.getProjection().toPixels(mRoute.mStart, null);
		Point b = mapView.getProjection().toPixels(mRoute.mEnd, null);
		// Draws one straight start-to-end segment, unlike the SDK, which follows the route's path.
		canvas.drawLine(a.x, a.y, b.x, b.y, paint);
	}
}
