// Stand-in for the map SDK (com.baidu.mapapi): a start or end point of a route search.
package com.baidu.mapapi;

public class MKPlanNode {
	public GeoPoint pt;
}
