// Stand-in for the map SDK (com.baidu.mapapi): a route, here a straight line.
package com.baidu.mapapi;

public class MKRoute {
	final GeoPoint mStart;
	final GeoPoint mEnd;

	MKRoute(GeoPoint start, GeoPoint end) {
		mStart = start;
		mEnd = end;
	}
}
