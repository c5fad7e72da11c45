// Stand-in for the map SDK (com.baidu.mapapi): hands on to Android's LocationManager, fixes
// reach the listener on the main thread.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MKLocationManager {
	// provider 0: GPS, provider 1: network
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private final LocationManager mManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<String> mProviders = new ArrayList<String>();
	private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<LocationListener, android.location.LocationListener>();
	private long mMinTime;

	MKLocationManager(Context context) {
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setNotifyInternal(int maxSeconds, int minSeconds) {
		mMinTime = minSeconds * 1000L;
	}

	public boolean enableProvider(int provider) {
		String name = PROVIDERS[provider];
		if (!mManager.isProviderEnabled(name)) {
			return false;
		}
		if (!mProviders.contains(name)) {
			mProviders.add(name);
		}
		return true;
	}

	/**
	 * Listens on every enabled provider; the last known fix, if any, is delivered first.
	 */
	public void requestLocationUpdates(final LocationListener listener) {
		android.location.LocationListener l = mListeners.get(listener);
		if (l == null) {
			l = new android.location.LocationListener() {
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};
			mListeners.put(listener, l);
		}
		Location last = null;
		for (String name : mProviders) {
			mManager.requestLocationUpdates(name, mMinTime, 0, l, Looper.getMainLooper());
			if (last == null) {
				last = mManager.getLastKnownLocation(name);
			}
		}
		if (last != null) {
			final Location fix = last;
			mHandler.post(new Runnable() {
				public void run() {
					listener.onLocationChanged(fix);
				}
			});
		}
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener l = mListeners.remove(listener);
		if (l != null) {
			mManager.removeUpdates(l);
		}
	}
}
