// Stand-in for the map SDK (com.baidu.mapapi): a route plan, here of one route.
package com.baidu.mapapi;

public class MKRoutePlan {
	private final MKRoute mRoute;

	MKRoutePlan(MKRoute route) {
		mRoute = route;
	}

	/** The one route, whatever the index. */
	public MKRoute getRoute(int index) {
		return mRoute;
	}
}
