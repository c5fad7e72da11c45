// Stand-in for the map SDK (com.baidu.mapapi): GeoPoint to pixels around the map centre at the
// zoom's scale.
package com.baidu.mapapi;

import android.graphics.Point;

public class Projection {
	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double s = MapView.scale(mMapView.mZoom);
		GeoPoint c = mMapView.mCenter;
		out.x = mMapView.getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - c.getLongitudeE6()) * s);
		// Latitude maps linearly to pixels here, unlike the SDK, whose map uses a Mercator
		// projection.
		out.y = mMapView.getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - c.getLatitudeE6()) * s);
		return out;
	}

	GeoPoint fromPixels(int x, int y) {
		double s = MapView.scale(mMapView.mZoom);
		GeoPoint c = mMapView.mCenter;
		return new GeoPoint(c.getLatitudeE6() - (int) Math.round((y - mMapView.getHeight() / 2) / s),
				c.getLongitudeE6() + (int) Math.round((x - mMapView.getWidth() / 2) / s));
	}
}
