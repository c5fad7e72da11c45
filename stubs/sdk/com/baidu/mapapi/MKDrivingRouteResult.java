// Stand-in for the map SDK (com.baidu.mapapi): a driving search result of one plan.
package com.baidu.mapapi;

public class MKDrivingRouteResult {
	private final MKPlanNode mStart = new MKPlanNode();
	private final MKRoutePlan mPlan;

	MKDrivingRouteResult(GeoPoint start, GeoPoint end) {
		mStart.pt = start;
		mPlan = new MKRoutePlan(new MKRoute(start, end));
	}

	/** The one plan, whatever the index. */
	public MKRoutePlan getPlan(int index) {
		return mPlan;
	}

	public MKPlanNode getStart() {
		return mStart;
	}
}
