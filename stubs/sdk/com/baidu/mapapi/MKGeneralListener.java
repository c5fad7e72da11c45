// Stand-in for the map SDK (com.baidu.mapapi): network and key (licence) state.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int error);

	void onGetPermissionState(int error);
}
