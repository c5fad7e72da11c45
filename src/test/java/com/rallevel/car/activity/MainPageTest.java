/*
 * Robolectric tests of the main map screen SelectLoctionActivity, plus the start screen
 * DuduCarActivity that hands over to it, run against the Backend prepared in setUp. open() builds
 * and sets up the activity and waits for its car list, so every test starts with cars loaded. The
 * helpers drive the screen through Robolectric shadows: fake geocoder answers and GPS fixes, touch
 * events on the static map view, and clicks on the latest alert dialog followed by idling the main
 * looper. next() ends most flows by reading the MyLocation handed to ConfirmOrderActivity. The
 * fields a, c and util are reset per test, but mMapView is static on the activity class and is
 * read from there.
 */
package com.rallevel.car.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.RouteOverlay;
import com.rallevel.car.Backend;
import com.rallevel.car.entity.Car;
import com.rallevel.car.entity.MyLocation;
import com.rallevel.car.entity.MyOrders;
import com.rallevel.car.entity.Order;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.PreferenceUtil;
import com.rallevel.car.view.CurrentLocationOverlay;
import com.rallevel.car.view.MyOverLay;
import com.rallevel.car.view.OverItemT;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
	/**
	 * Activity under test, assigned only by open(); helpers such as text, click and geo read it,
	 * so they need open() first.
	 */
	SelectLoctionActivity a;
	/**
	 * Kept so versionCheck can drive pause and resume on the same instance.
	 */
	ActivityController<SelectLoctionActivity> c;
	/**
	 * Application preferences, used both to seed values the activity reads and to check values
	 * DuduCarActivity stores.
	 */
	PreferenceUtil util;

	@Before
	public void setUp() {
		// Return value ignored here; OrderingTest keeps it as its DuduServer.
		Backend.signedIn();
		util = new PreferenceUtil(RuntimeEnvironment.getApplication());
	}

	/**
	 * A null intent (as most tests pass) starts the screen without extras; the wait on allCars
	 * keeps car overlays and taps from racing the car download.
	 */
	SelectLoctionActivity open(Intent i) {
		c = Robolectric.buildActivity(SelectLoctionActivity.class, i).setup();
		a = c.get();
		Backend.until(() -> !a.allCars.isEmpty());
		return a;
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	void click(int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Swaps the answer of the geocoder held in the activity's mSearch, so the next reverse lookup
	 * yields sub-locality 东城区 plus the street, shown as e.g. "东城区北四环东路".
	 */
	void geo(String street) {
		Address ad = new Address(Locale.CHINA);
		ad.setSubLocality("东城区");
		ad.setThoroughfare(street);
		Geocoder g = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mSearch"), "mGeocoder");
		shadowOf(g).setFromLocation(Arrays.asList(ad));
	}

	void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The shadow LocationManager delivers the fix to registered listeners, as a real GPS
		// update would.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
	}

	void touch(int action, float x, float y) {
		// Down and event times are 0 and no meta state is set; events go straight to the static
		// map view.
		SelectLoctionActivity.mMapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Fails if the latest alert shows another message; idling the looper lets work posted by the
	 * button run before the next assertion.
	 */
	void press(String message, int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(d).getMessage());
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The pen icon opens an edit dialog; its text is set and confirmed the same way press()
	 * clicks.
	 */
	void type(int pen, String address) {
		click(pen);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(address);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	Intent started(Class<?> cls) {
		// Pops the next started intent, so each call consumes one start; a null here fails on
		// getComponent.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	MyLocation next() {
		click(R.id.next_page);
		// The "data" extra is the MyLocation built from the chosen points and class.
		return (MyLocation) started(ConfirmOrderActivity.class).getSerializableExtra("data");
	}

	/** Drags the map 80 px right and 60 px up: the centre moves west and south. */
	void drag() {
		MapView m = SelectLoctionActivity.mMapView;
		float x = m.getWidth() / 2f, y = m.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x + 80, y - 60);
		touch(MotionEvent.ACTION_UP, x + 80, y - 60);
	}

	/**
	 * Confirms pick-up at the current centre, drags so the drop-off differs, then confirms it.
	 */
	void route() {
		click(R.id.sure_up_location);
		drag();
		click(R.id.sure_down_location);
	}

	@Test // base info stored, main page gets the ongoing order, "查看" opens it
	public void startLoadsBaseInfoAndOffersOngoingOrder() {
		MyLocation far = new MyLocation();
		far.setStartLatitude(30.5);
		far.setStartLongitude(114.3);
		far.setStartAddressName("武汉");
		far.setEndAddressName("");
		far.setCarType("2");
		// A real order placed for this user makes DuduCarActivity pass an ongoing order in its
		// MyOrders extra.
		String id = CarNetUtil.requestOder(far, "13800000000", "1", "0", "", "", "", "S1001").getId();
		// The finally cancels the order even when an assertion fails, so later tests don't see an
		// ongoing order.
		try {
			DuduCarActivity d = Robolectric.buildActivity(DuduCarActivity.class).setup().get();
			Intent[] i = new Intent[1];
			// One-element array because a lambda can only capture effectively final locals; the
			// wait ends when DuduCarActivity starts its next screen.
			Backend.until(() -> (i[0] = shadowOf(d).getNextStartedActivity()) != null);
			assertTrue(d.isFinishing());
			assertEquals("10", util.getValueByKey("taxiStartPrice", ""));
			assertEquals("3", util.getValueByKey("duducarKilometerPrice", ""));
			assertEquals("50", util.getValueByKey("leastCharge", ""));
			assertEquals(SelectLoctionActivity.class.getName(), i[0].getComponent().getClassName());
			assertEquals(id, ((MyOrders) i[0].getSerializableExtra("data")).getOrders().get(0).getId());
			open(i[0]);
			press("您有一个进行中订单", DialogInterface.BUTTON_POSITIVE);
			assertEquals(id, ((Order) started(OrderingSucceedActivity.class).getSerializableExtra("data")).getId());
		} finally {
			CarNetUtil.cancleOrder(id, "", "S1001");
		}
	}

	@Test // the first order of state 6 or less is offered; states 4-7 open the finished-order screen
	public void ongoingOrderDialogPicksFirstOpenOrder() {
		MyOrders orders = new MyOrders();
		Order done = new Order(), going = new Order();
		done.setId("1");
		done.setState(11);
		going.setId("2");
		going.setState(5);
		// The state-11 order comes first, so the dialog must skip it and offer order "2".
		orders.setOrders(Arrays.asList(done, going));
		open(new Intent().putExtra("data", orders));
		press("您有一个进行中订单", DialogInterface.BUTTON_POSITIVE);
		assertEquals("2", ((Order) started(HasFinishedOrderActivity.class).getSerializableExtra("data")).getId());
	}

	@Test // a fix centres the map, marks me, fills the pick-up address and the nearest-car tip
	public void locateShowsAddressAndNearestCar() {
		open(null);
		geo("北四环东路");
		fix(39.9809, 116.46);
		// Both the nearest-car tip and the pick-up address arrive asynchronously, so both are
		// awaited.
		Backend.until(() -> text(R.id.tip_text).startsWith("距离") && text(R.id.get_on_location).length() > 0);
		assertEquals("距离此地最近的车辆约100米", text(R.id.tip_text));
		assertEquals("东城区北四环东路", text(R.id.get_on_location));
		GeoPoint p = SelectLoctionActivity.mMapView.getMapCenter();
		// Map centre in integer micro-degrees: 39.9809 × 1E6 = 39980900, with 1 allowed for
		// rounding.
		assertEquals(39980900, p.getLatitudeE6(), 1);
		assertEquals(116460000, p.getLongitudeE6(), 1);
		assertTrue(SelectLoctionActivity.mMapView.getOverlays().stream().anyMatch(o -> o instanceof CurrentLocationOverlay));
	}

	@Test // every car is on the map; a tap on a car shows the price label of its class
	public void tapOnCarShowsPriceOfItsClass() {
		util.putString("taxiStartPrice", "9");
		util.putString("taxiKilometerPrice", "2.5");
		util.putString("duducarStartPrice", "16");
		util.putString("duducarKilometerPrice", "3.5");
		open(null);
		MapView m = SelectLoctionActivity.mMapView;
		// Sum of items over every OverItemT overlay equals the number of cars, i.e. one marker per
		// car.
		assertEquals(a.allCars.size(), m.getOverlays().stream().filter(o -> o instanceof OverItemT).mapToInt(o -> ((OverItemT) o).size()).sum());
		for (String type : new String[] { "1", "2" }) {
			Car car = a.allCars.stream().filter(x -> type.equals(x.getType())).findFirst().get();
			// Centres the map on the first car of that type; E6 values are truncated by the int
			// cast.
			m.getController().setCenter(new GeoPoint((int) (car.getLatitude() * 1E6), (int) (car.getLontitude() * 1E6)));
			touch(MotionEvent.ACTION_DOWN, m.getWidth() / 2f, m.getHeight() / 2f - 5);
			touch(MotionEvent.ACTION_UP, m.getWidth() / 2f, m.getHeight() / 2f - 5);
			assertTrue(SelectLoctionActivity.mPopView.isShown());
			// Type "2" takes the duducar prices, others the taxi prices: type "1" gives
			// 起步价9元，2.5元/公里 from the values stored above.
			assertEquals(type.equals("2") ? "起步价16元，3.5元/公里" : "起步价9元，2.5元/公里", text(R.id.info_type_text));
		}
	}

	@Test // the tab chosen is the class of the order; economy asks to switch to dudu
	public void tabsSetClassOfOrder() {
		open(null);
		route();
		// Right tab sends class "2", left tab "0".
		click(R.id.tab_right);
		assertEquals("2", next().getCarType());
		click(R.id.tab_left);
		assertEquals("0", next().getCarType());
		click(R.id.tab_middle);
		// Declining the switch keeps class "0"; accepting it sends "2".
		press("经济车暂不支持派车接人，你是否要选择嘟嘟车？", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("0", next().getCarType());
		click(R.id.tab_middle);
		press("经济车暂不支持派车接人，你是否要选择嘟嘟车？", DialogInterface.BUTTON_POSITIVE);
		assertEquals("2", next().getCarType());
	}

	@Test // pick-up then drop-off give pins, addresses and a route; "next" hands both on
	public void routeGivesBothPointsAndAddresses() {
		open(null);
		click(R.id.next_page);
		// Toast text asserted per step: no pick-up yet, then no drop-off yet.
		assertEquals("请先输上车地点", ShadowToast.getTextOfLatestToast());
		geo("东长安街");
		fix(39.9087, 116.3975);
		Backend.until(() -> text(R.id.get_on_location).equals("东城区东长安街"));
		click(R.id.sure_up_location);
		click(R.id.next_page);
		assertEquals("请先输入到达地点", ShadowToast.getTextOfLatestToast());
		geo("王府井大街");
		drag();
		MapView m = SelectLoctionActivity.mMapView;
		// Map centre after the drag, later compared with the end point handed on.
		GeoPoint end = m.getMapCenter();
		Backend.until(() -> text(R.id.get_down_location).equals("东城区王府井大街"));
		click(R.id.sure_down_location);
		Backend.until(() -> m.getOverlays().stream().anyMatch(o -> o instanceof RouteOverlay));
		// One MyOverLay pin for pick-up and one for drop-off.
		assertEquals(2, m.getOverlays().stream().filter(o -> o instanceof MyOverLay).count());
		MyLocation l = next();
		assertEquals("东城区东长安街", l.getStartAddressName());
		assertEquals("东城区王府井大街", l.getEndAddressName());
		assertEquals(39.9087, l.getStartLatitude(), 1e-5);
		assertEquals(116.3975, l.getStartLongitude(), 1e-5);
		assertEquals(end.getLatitudeE6() / 1E6, l.getEndLatitude(), 1e-6);
		assertEquals(end.getLongitudeE6() / 1E6, l.getEndLongitude(), 1e-6);
		// The drag moved the centre west and south, so both end coordinates are below the start's.
		assertTrue(l.getEndLatitude() < 39.9087 && l.getEndLongitude() < 116.3975);
		assertEquals("0", l.getCarType());
	}

	@Test // a typed address confirms the point and stays through 确认上车地点; a blank one toasts and pins and route still show
	public void typedAddress() {
		open(null);
		route();
		// Only spaces: treated as blank, toasts, and the points stay.
		type(R.id.modify_up_location_icon, "  ");
		assertTrue(ShadowToast.showedToast("地址不能为空"));
		MapView m = SelectLoctionActivity.mMapView;
		// Rebuilds both points so the pins and route can be checked again.
		route();
		Backend.until(() -> m.getOverlays().stream().anyMatch(o -> o instanceof RouteOverlay));
		assertEquals(2, m.getOverlays().stream().filter(o -> o instanceof MyOverLay).count());
		type(R.id.modify_down_location_icon, "王府井大街1号");
		assertEquals("王府井大街1号", text(R.id.get_down_location));
		assertEquals("王府井大街1号", next().getEndAddressName());
		type(R.id.modify_up_location_icon, "东长安街1号");
		geo("东长安街");
		click(R.id.sure_up_location);
		// Waits for the pick-up confirm button to reappear before reading the address handed on.
		Backend.until(() -> a.findViewById(R.id.sure_up_location).isShown());// the geocode of the pin has answered
		assertEquals("东长安街1号", next().getStartAddressName());
		click(R.id.modify_up_location_icon);// back to a pin on the map: the dialog cancelled, the map moved
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		drag();
		GeoPoint up = m.getMapCenter();
		click(R.id.sure_up_location);
		// Only the pick-up pin is left after it is moved on the map.
		assertEquals(1, m.getOverlays().stream().filter(o -> o instanceof MyOverLay).count());
		assertEquals(up.getLatitudeE6() / 1E6, next().getStartLatitude(), 1e-6);
	}

	@Test // the six menu items, "历史" and Back
	public void menuAndButtons() {
		open(null);
		Class<?>[] screens = { AccountChargeActivity.class, PriceShowActivity.class, MyAccountActivity.class,
				WeiboRecommendActivity.class, IdeaFeedbackActivity.class, OtherActivity.class };
		for (int i = 0; i < 6; i++) {
			// Menu item ids 1 to 6 map in order onto the screens array.
			shadowOf(a).clickMenuItem(i + 1);
			started(screens[i]);
		}
		click(R.id.main_right_button);
		started(OrderManagerActivity.class);
		// Back asks for confirmation; the negative button keeps the screen open.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press("确定要退出吗？", DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
	}

	@Test // a newer stored version brings the update dialog on resume; update opens the URL
	public void versionCheck() {
		util.putString("androidCurVersion", "1.0");
		open(null);
		// Stored version "1.0" gives no dialog on open.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		util.putString("androidCurVersion", "1.0.1");
		util.putString("androidUpdateContent", "修复定位");
		util.putString("androidUpdateUrl", "http://127.0.0.1/dudu.apk");
		// pause then resume reruns the version check with the newer stored version.
		c.pause().resume();
		press("修复定位", DialogInterface.BUTTON_POSITIVE);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://127.0.0.1/dudu.apk", i.getDataString());
		// With forced update, declining finishes the activity.
		util.putBoolean("isAndroidForceUpdate", true);
		c.pause().resume();
		press("修复定位", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}
}
