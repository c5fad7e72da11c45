/*
 * Measures great-circle distance on a sphere of radius 6 371 km and uses it to phrase how far the
 * nearest car is. It also fits a map controller to a set of points by centring on their bounding
 * box and zooming to its span.
 */
package com.rallevel.car.util;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.rallevel.car.entity.Car;
import com.rallevel.car.entity.MyLocation;

import java.util.List;

public class MapUtil {
	private static final double EARTH_RADIUS = 6371000;// 米

	/**
	 * 距离最近车辆的提示；location 为 null 时返回 null
	 */
	public static String getNearPointDistance(MyLocation location, List<Car> cars) {
		if (location == null)
			return null;
		if (cars == null || cars.isEmpty())
			return "附近暂无车辆";
		// Starts at Double.MAX_VALUE, so the first car always becomes the minimum.
		double min = Double.MAX_VALUE;
		for (Car car : cars) {
			double d = distance(location.getStartLatitude(), location.getStartLongitude(),
					car.getLatitude(), car.getLontitude());
			if (d < min)
				min = d;
		}
		// Below 1000 m the distance is rounded to whole metres; otherwise it is shown in km to one
		// decimal, so 1501 m gives "1.5公里".
		if (min < 1000)
			return "距离此地最近的车辆约" + Math.round(min) + "米";
		return "距离此地最近的车辆约" + String.format("%.1f", min / 1000) + "公里";
	}

	// 球面大圆距离（米）
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Haversine formula, where a is the squared half-chord. For example, a latitude difference
		// of 0.0009° gives 0.0009 × π/180 × 6 371 000 ≈ 100 m.
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
	}

	/**
	 * 地图中心移到所有点的中间，并缩放到能显示所有点；mapView 可为 null
	 */
	public static void countAllPoints(List<GeoPoint> points, MapController controller, MapView mapView) {
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
		int minLng = Integer.MAX_VALUE, maxLng = Integer.MIN_VALUE;
		for (GeoPoint p : points) {
			minLat = Math.min(minLat, p.getLatitudeE6());
			maxLat = Math.max(maxLat, p.getLatitudeE6());
			minLng = Math.min(minLng, p.getLongitudeE6());
			maxLng = Math.max(maxLng, p.getLongitudeE6());
		}
		// The centre is the midpoint of the bounds in E6 integers, and the zoom covers the full
		// latitude and longitude spans.
		controller.setCenter(new GeoPoint((minLat + maxLat) / 2, (minLng + maxLng) / 2));
		controller.zoomToSpan(maxLat - minLat, maxLng - minLng);
		if (mapView != null)
			mapView.invalidate();
	}
}
