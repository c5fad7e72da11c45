// Stand-in for the map SDK (com.baidu.mapapi): the activity base of map screens.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	// The stand-in's MapView needs nothing from the manager.
	public void initMapActivity(BMapManager manager) {
	}

	protected abstract boolean isRouteDisplayed();
}
