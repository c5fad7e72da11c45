// Stand-in for the map SDK (com.baidu.mapapi): the maker's geocoding and routing servers.
// Reverse geocoding hands on to Android's Geocoder; a driving route is a straight line. Answers
// come on the main thread.
package com.baidu.mapapi;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class MKSearch {
	private static final int ERROR_RESULT_NOT_FOUND = 100;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Geocoder mGeocoder;
	private MKSearchListener mListener;

	public void init(BMapManager manager, MKSearchListener listener) {
		mGeocoder = new Geocoder(manager.mContext);
		mListener = listener;
	}

	/** May be called from any thread; the Geocoder runs off the main thread. */
	public void reverseGeocode(final GeoPoint point) {
		new AsyncTask<Void, Void, MKAddrInfo>() {
			@Override
			protected MKAddrInfo doInBackground(Void... params) {
				try {
					List<Address> list = mGeocoder.getFromLocation(point.getLatitudeE6() / 1E6,
							point.getLongitudeE6() / 1E6, 1);
					if (list == null || list.isEmpty()) {
						return null;
					}
					Address a = list.get(0);
					MKAddrInfo info = new MKAddrInfo();
					info.addressComponents.district = a.getSubLocality() != null ? a.getSubLocality() : a.getLocality();
					info.addressComponents.street = a.getThoroughfare();
					info.addressComponents.streetNumber = a.getSubThoroughfare();
					return info;
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(MKAddrInfo info) {
				mListener.onGetAddrResult(info, info == null ? ERROR_RESULT_NOT_FOUND : 0);
			}
		}.execute();
	}

	public void drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final MKDrivingRouteResult result = start.pt == null || end.pt == null ? null
				: new MKDrivingRouteResult(start.pt, end.pt);
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onGetDrivingRouteResult(result, result == null ? ERROR_RESULT_NOT_FOUND : 0);
			}
		});
	}
}
