// Stand-in for the map SDK (com.baidu.mapapi): moves and zooms a MapView (no animation).
package com.baidu.mapapi;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setZoom(int zoom) {
		mMapView.mZoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoom));
		mMapView.moved();
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.moved();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Takes the closest zoom at which the spans (microdegrees) fit in the view. */
	public void zoomToSpan(int latSpanE6, int lngSpanE6) {
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM && (lngSpanE6 * MapView.scale(zoom) > mMapView.getWidth()
				|| latSpanE6 * MapView.scale(zoom) > mMapView.getHeight())) {
			zoom--;
		}
		setZoom(zoom);
	}
}
