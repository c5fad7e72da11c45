package com.rallevel.car;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.baidu.mapapi.LocationListener;
import com.rallevel.car.activity.DuduCarApplactin;
import com.rallevel.car.entity.Car;
import com.rallevel.car.entity.MyLocation;
import com.rallevel.car.entity.UserInfo;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.MapUtil;
import com.rallevel.car.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.DuduServer;

@RunWith(RobolectricTestRunner.class)
public class AppAndNetTest {
	DuduServer server;
	DuduCarApplactin app;
	ShadowLocationManager lm;

	@Before
	public void setUp() {
		server = Backend.get();
		app = (DuduCarApplactin) RuntimeEnvironment.getApplication();
		lm = shadowOf(app.getSystemService(LocationManager.class));
	}

	static MyLocation at(double lat, double lng) {
		MyLocation l = new MyLocation();
		l.setStartLatitude(lat);
		l.setStartLongitude(lng);
		return l;
	}

	static Car car(double lat, double lng) {
		Car c = new Car();
		c.setLatitude(lat);
		c.setLontitude(lng);
		return c;
	}

	/** Asks for fixes through toMyLocation, sends one from the provider; returns what the listener got. */
	List<Location> fixes(String provider) {
		List<Location> got = new ArrayList<Location>();
		app.toMyLocation(new LocationListener() {
			public void onLocationChanged(Location l) {
				got.add(l);
			}
		});
		Location l = new Location(provider);
		l.setLatitude(39.9);
		l.setLongitude(116.4);
		lm.simulateLocation(l);
		ShadowLooper.idleMainLooper();
		return got;
	}

	@Test // the refused map key is told and recorded
	public void mapKeyRefused() {
		assertEquals("请在BMapApiDemoApp.java文件输入正确的授权Key！", ShadowToast.getTextOfLatestToast());
		assertFalse((Boolean) ReflectionHelpers.getField(app, "m_bKeyRight"));
	}

	@Test // price labels from the stored prices, taxi first
	public void priceLabels() {
		PreferenceUtil u = new PreferenceUtil(app);
		u.putString("taxiStartPrice", "8");
		u.putString("taxiKilometerPrice", "1.6");
		u.putString("duducarStartPrice", "20");
		u.putString("duducarKilometerPrice", "4");
		assertEquals(Arrays.asList("起步价8元，1.6元/公里", "起步价20元，4元/公里"), app.getPrice());
	}

	@Test // toMyLocation hands a GPS fix to the listener
	public void toMyLocationHandsFixes() {
		List<Location> got = fixes(LocationManager.GPS_PROVIDER);
		assertEquals(1, got.size());
		assertEquals(39.9, got.get(0).getLatitude(), 1e-9);
	}

	@Test // network only when GPS is off; nothing when both are off
	public void toMyLocationFallsBackToNetwork() {
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertEquals(1, fixes(LocationManager.NETWORK_PROVIDER).size());
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertTrue(fixes(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	@Test // the nearest car in metres or kilometres; none near; no location
	public void nearestCarSentence() {
		MyLocation here = at(39.98, 116.46);
		assertEquals("距离此地最近的车辆约100米", MapUtil.getNearPointDistance(here, Arrays.asList(car(39.99, 116.46), car(39.9809, 116.46))));
		assertEquals("距离此地最近的车辆约1.5公里", MapUtil.getNearPointDistance(here, Arrays.asList(car(40.0, 116.46), car(39.9665, 116.46))));
		assertEquals("附近暂无车辆", MapUtil.getNearPointDistance(here, new ArrayList<Car>()));
		assertNull(MapUtil.getNearPointDistance(null, Arrays.asList(car(39.98, 116.46))));
	}

	@Test // the SMS code logs in and the session id it gives is a live session; a used code is refused
	public void loginCodeThenLoginGivesSession() {
		String phone = "13912345678";
		assertEquals("1", CarNetUtil.getLoginCode(phone).getResult());
		String code = server.loginCode(phone);
		UserInfo u = CarNetUtil.Login(phone, code);
		assertNotEquals("0", u.getSession_id());
		assertEquals("1", CarNetUtil.getAccountInfo(u.getSession_id()).getResult());
		assertEquals("0", CarNetUtil.Login(phone, code).getSession_id());
	}

	@Test // the nearest car of the class, as a sentence; a class with no car gives the server's message
	public void nearbyCarSentenceByClass() {
		MyLocation near = at(39.9809, 116.46);
		assertEquals("距离此地最近的中级车100米,大约1分钟到达", CarNetUtil.getNearByCarInfo(near, "S1001", "2"));
		assertEquals("距离此地最近的所有车100米,大约1分钟到达", CarNetUtil.getNearByCarInfo(near, "S1001", "0"));
		assertTrue(CarNetUtil.getCarInfo(near, "S1001", "1").matches("距离此地最近的经济车[0-9.]+公里,大约\\d+分钟到达"));
		assertEquals("附近暂无空闲车辆", CarNetUtil.getCarInfo(near, "S1001", "3"));
	}
}
