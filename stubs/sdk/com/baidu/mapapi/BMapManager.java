// Stand-in for the map SDK (com.baidu.mapapi): the map engine. The key is a licence checked by
// the maker's server; the stand-in always refuses it (300) and the maps still run.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	final Context mContext;
	private final MKLocationManager mLocationManager;

	public BMapManager(Context context) {
		mContext = context;
		mLocationManager = new MKLocationManager(context);
	}

	public boolean init(String key, MKGeneralListener listener) {
		listener.onGetPermissionState(300); // 授权Key被拒绝
		return true;
	}

	// Nothing runs in the background: start, stop and destroy have nothing to do.
	public void start() {
	}

	public void stop() {
	}

	public void destroy() {
	}

	public MKLocationManager getLocationManager() {
		return mLocationManager;
	}
}
