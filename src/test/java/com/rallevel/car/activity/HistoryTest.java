/*
 * Robolectric tests for the order-history screens against the shared server, signed in as the
 * seeded session S1001. They cover the order list, a finished order's details and rating, its
 * sub-orders and their details, and the driver-position map. Helpers build rows straight from a
 * list's adapter, find a row by order id, tap it and compare the started intent's "data" extra by
 * order id. order() makes local orders with a chosen state, so state-to-label rules can be checked
 * without server data. Server state outlives each test, so tests that place orders cancel them and
 * tests that change the session restore it.
 */
package com.rallevel.car.activity;

import static com.rallevel.car.Backend.open;
import static com.rallevel.car.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.DuduServer;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.rallevel.car.Backend;
import com.rallevel.car.entity.MyLocation;
import com.rallevel.car.entity.MyOrders;
import com.rallevel.car.entity.Order;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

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
public class HistoryTest {
	/**
	 * Backend.signedIn stores session S1001 before each test; server.order and server.car read
	 * what the server holds.
	 */
	DuduServer server;

	@Before
	public void setUp() {
		server = Backend.signedIn();
	}

	static View row(ListView l, int pos) {
		// Passing null as convertView builds a fresh row each call, so no recycled view affects
		// what it shows.
		return l.getAdapter().getView(pos, null, l);
	}

	/**
	 * Linear search by order id; it throws AssertionError naming the id when no row has it.
	 */
	static int pos(ListView l, String id) {
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((Order) l.getAdapter().getItem(i)).getId().equals(id))
				return i;
		throw new AssertionError("no row " + id);
	}

	/** Taps the order's row and returns the screen it opens. */
	static Intent tap(ListView l, String id) {
		int p = pos(l, id);
		// Position is also passed as the row id. The list's context is cast to Activity, so the
		// list must belong to an activity.
		l.performItemClick(row(l, p), p, p);
		return shadowOf((Activity) l.getContext()).getNextStartedActivity();
	}

	static void assertOpens(Intent i, Class<?> c, Object data) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		Object d = i.getSerializableExtra("data");
		// An Order extra is compared by its id; any other extra, such as a driver id string, is
		// compared as it is.
		assertEquals(data, d instanceof Order ? ((Order) d).getId() : d);
	}

	static Order mine(String id) {
		// Fetched straight from the server for S1001, not through any screen.
		for (Order o : CarNetUtil.getAllOrders("S1001").getOrders())
			if (o.getId().equals(id))
				return o;
		throw new AssertionError(id);
	}

	static Intent with(Class<?> c, java.io.Serializable data) {
		return new Intent(RuntimeEnvironment.getApplication(), c).putExtra("data", data);
	}

	static Order order(String id, int state) {
		Order o = new Order();
		o.setId(id);
		o.setState(state);
		// A create time of "t" makes sub-order rows read "t(label)", as subOrderStates expects.
		o.setCreateOrderTime("t");
		return o;
	}

	/** The next toast, waited for. */
	static String toast() {
		// Reset first so that an earlier toast is not taken as the next one.
		ShadowToast.reset();
		Backend.until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The list shows state, number, type and place; a tap opens the screen of the order's state. */
	@Test
	public void history() {
		MyLocation lo = new MyLocation();
		lo.setStartLatitude(39.9087);
		lo.setStartLongitude(116.3975);
		lo.setCarType("2");
		// Places a new order for S1001 so the list also holds one no test seeded; its id is needed
		// for the tap and for the cancel below.
		String placed = CarNetUtil.requestOder(lo, "13800000000", "1", "0", "-1", "0", "0", "S1001").getId();
		try {
			OrderManagerActivity a = open(OrderManagerActivity.class, null);
			ListView l = a.findViewById(R.id.order_manager_list);
			// The adapter is set only once the orders have come back.
			Backend.until(() -> l.getAdapter() != null);
			View r = row(l, pos(l, "1001"));
			assertEquals("已完成", text(r, R.id.order_state));
			assertEquals("订单编号：1001", text(r, R.id.order_no));
			assertEquals("订单类型：每日用车", text(r, R.id.order_type));
			assertEquals("北京市东城区东长安街", text(r, R.id.order_start_place));
			assertEquals("已取消", text(row(l, pos(l, "1005")), R.id.order_state));
			// The finished order 1001 opens its details; each other order tapped here opens
			// OrderingSucceedActivity.
			assertOpens(tap(l, "1001"), HasFinishedOrderActivity.class, "1001");
			assertOpens(tap(l, "1005"), OrderingSucceedActivity.class, "1005");
			assertOpens(tap(l, placed), OrderingSucceedActivity.class, placed);
			assertOpens(tap(l, "1007"), OrderingSucceedActivity.class, "1007");// cancelled by the system (10)
		} finally {
			CarNetUtil.cancleOrder(placed, "", "S1001");
		}
	}

	/** Errors: no orders toasts the server's message; an unreachable server shows the error alert. */
	@Test
	public void historyEmptyOrUnreachable() throws Exception {
		try {
			// A session with no orders, for which the server answers with a message instead of a
			// list.
			new PreferenceUtil(RuntimeEnvironment.getApplication()).putString("session_id", "nobody");
			open(OrderManagerActivity.class, null);
			Backend.until(() -> "暂无订单".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
			// offline points Common.IP at a closed port only while the lambda runs.
			Backend.offline(() -> {
				open(OrderManagerActivity.class, null);
				Backend.until(Backend::alerted);
			});
		} finally {
			// Restores the S1001 session even if an assert above fails.
			Backend.signedIn();
		}
	}

	/** Refreshed details, rating sent to the server, and the screens its buttons open. */
	@Test
	public void finishedOrder() {
		Order o = mine("1001");
		// The server is shared, so 1001 may already have been rated by an earlier test; the rate
		// row must be shown exactly when it is still unrated.
		boolean unrated = "0".equals(server.order("1001").get("starRate"));
		HasFinishedOrderActivity a = open(HasFinishedOrderActivity.class, with(HasFinishedOrderActivity.class, o));
		// A filled car number shows that the refreshed details have arrived.
		Backend.until(() -> text(a.getWindow().getDecorView(), R.id.order_car_no).length() > 0);
		View v = a.getWindow().getDecorView();
		assertEquals("已完成", text(v, R.id.titletext));
		assertEquals(View.VISIBLE, v.findViewById(R.id.sub_order_layout).getVisibility());
		assertEquals(unrated, v.findViewById(R.id.order_rate_layout).getVisibility() == View.VISIBLE);
		assertEquals("成交率98%", text(v, R.id.sale_rate));
		assertEquals("车型：奥迪A6L(黑色)", text(v, R.id.order_car_type));
		assertEquals("车牌号：京A·D2003", text(v, R.id.order_car_no));
		ListView latest = a.findViewById(R.id.latest_orders);
		assertEquals("已取消", text(row(latest, pos(latest, "1005")), R.id.order_type));
		// Pairs of button id and expected stars: good gives 5, bad gives 1.
		int[] rates = { R.id.good_evaluate, 5, R.id.bad_evaluate, 1 };
		for (int i = 0; i < rates.length; i += 2) {
			v.findViewById(rates[i]).performClick();
			assertEquals("评价司机成功", toast());
			assertEquals(String.valueOf(rates[i + 1]), server.order("1001").get("starRate"));
		}
		v.findViewById(R.id.look_all_orders).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderListActivity.class.getName(), i.getComponent().getClassName());
		List<String> subs = new ArrayList<String>();
		for (Order s : ((MyOrders) i.getSerializableExtra("data")).getSubOrders())
			subs.add(s.getId());
		assertEquals(List.of("1002", "1003", "1004"), subs);
		v.findViewById(R.id.look_driver_position).performClick();
		assertOpens(shadowOf(a).getNextStartedActivity(), DriverPositioinActivity.class, "D003");
		// Both buttons open the cancel screen for 1001.
		for (int b : new int[] { R.id.cacel_button, R.id.break_promise }) {
			v.findViewById(b).performClick();
			assertOpens(shadowOf(a).getNextStartedActivity(), CancelOrderActivity.class, "1001");
		}
		// Reopened after rating, the order shows no rate row.
		HasFinishedOrderActivity again = open(HasFinishedOrderActivity.class, with(HasFinishedOrderActivity.class, o));
		Backend.until(() -> again.myOrder != null);
		assertEquals(View.GONE, again.findViewById(R.id.order_rate_layout).getVisibility());
	}

	/** Rules: latest-order labels by state (below 5 cancels); an order without sub-orders shows no "all orders"; an unknown order toasts and its rating fails. */
	@Test
	public void finishedOrderLabelsAndErrors() {
		HasFinishedOrderActivity a = open(HasFinishedOrderActivity.class, with(HasFinishedOrderActivity.class, mine("1001")));
		Backend.until(() -> a.adapter != null);
		List<Order> list = a.myOrder.getOrders();
		// Cleared in place, so the adapter, which reads this same list, renders the synthetic
		// orders below instead of the server's.
		list.clear();
		// Only the state-4 row's label opens anything, the cancel screen; state 10 gives an empty
		// label.
		int[] states = { 4, 5, 6, 7, 10, 11 };
		String[] want = { "取消订单", "进行中", "进行中", "已完成", "", "已取消" };
		for (int s : states)
			list.add(order("x" + s, s));
		ListView l = a.findViewById(R.id.latest_orders);
		for (int p = 0; p < states.length; p++) {
			View label = row(l, p).findViewById(R.id.order_type);
			assertEquals(want[p], ((TextView) label).getText().toString());
			label.performClick();
			Intent i = shadowOf(a).getNextStartedActivity();
			if (p == 0)
				assertOpens(i, CancelOrderActivity.class, "x4");
			else
				assertNull(i);
		}
		// Row 0's view is passed as convertView, so the state-4 cancel row is reused for state 5;
		// a tap on it must open nothing.
		l.getAdapter().getView(1, row(l, 0), l).findViewById(R.id.order_type).performClick();// the cancel row recycled for state 5
		assertNull(shadowOf(a).getNextStartedActivity());
		// 1006 has no sub-orders, so the sub-order section is gone and its button hidden.
		HasFinishedOrderActivity single = open(HasFinishedOrderActivity.class, with(HasFinishedOrderActivity.class, mine("1006")));
		Backend.until(() -> single.myOrder != null);
		assertEquals(View.GONE, single.findViewById(R.id.sub_order_layout).getVisibility());
		assertFalse(single.findViewById(R.id.look_all_orders).isShown());
		ShadowToast.reset();
		// An id the server does not know: the details fetch toasts the server's message and a
		// later rating fails.
		HasFinishedOrderActivity b = open(HasFinishedOrderActivity.class, with(HasFinishedOrderActivity.class, order("999999", 7)));
		Backend.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("订单不存在", ShadowToast.getTextOfLatestToast());
		b.findViewById(R.id.good_evaluate).performClick();
		assertEquals("评价司机失败", toast());
	}

	/** Jobs 17 and 18: the sub orders as "time(state)" rows; the cancelled one opens its details with the cancel time. */
	@Test
	public void subOrders() {
		// Details fetched straight from the server, including the sub-orders 1002 to 1004.
		MyOrders m = CarNetUtil.getOrderMsgDetail("1001", "S1001");
		OrderListActivity a = open(OrderListActivity.class, with(OrderListActivity.class, m));
		ListView l = a.findViewById(R.id.orders);
		assertEquals("2013-05-07 08:00:00(已完成)", text(row(l, pos(l, "1002")), R.id.order_time));
		View r = row(l, pos(l, "1004"));
		assertEquals("2013-05-09 08:00:00(已取消)", text(r, R.id.order_time));
		assertEquals(View.VISIBLE, r.findViewById(R.id.next_icon).getVisibility());
		// Sub-order 1004 is cancelled, so it shows the arrow and opens its details.
		Intent i = tap(l, "1004");
		assertOpens(i, OrderListDetailActivity.class, "1004");
		OrderListDetailActivity d = open(OrderListDetailActivity.class, i);
		ListView rows = d.findViewById(R.id.orders);
		List<String> shown = new ArrayList<String>();
		for (int p = 0; p < rows.getAdapter().getCount(); p++) {
			View x = row(rows, p);
			shown.add(text(x, R.id.order_info_title) + text(x, R.id.order_info_value));
			assertEquals(View.VISIBLE, x.findViewById(R.id.order_info_value).getVisibility());
		}
		assertTrue(shown.toString(), shown.containsAll(List.of("订单号：1004", "订单车型：每日用车", "车型：嘟嘟车",
				"订单时间：2013-05-09 08:00:00", "上车地点：北京市东城区东长安街", "下车地点：北京市朝阳区建国门外大街")));
		// For a cancelled sub-order, the cancel time is the last detail row.
		assertEquals("退订时间：2013-05-08 21:30:00", shown.get(shown.size() - 1));
		OrderListDetailActivity f = open(OrderListDetailActivity.class, tap(l, "1002"));
		ListView fr = f.findViewById(R.id.orders);
		View last = row(fr, fr.getAdapter().getCount() - 1);
		// For the finished sub-order 1002, the last detail row is the balance, 36.0.
		assertEquals("余额：36.0", text(last, R.id.order_info_title) + text(last, R.id.order_info_value));
	}

	/** Rules: labels by state; only finished (7) and cancelled (11+) rows show the arrow and open. */
	@Test
	public void subOrderStates() {
		MyOrders m = new MyOrders();
		List<Order> subs = new ArrayList<Order>();
		int[] states = { 4, 5, 6, 7, 10, 11, 12 };
		String[] want = { "未开始", "已开始", "已开始", "已完成", "", "已取消", "已取消" };
		for (int s : states)
			subs.add(order("s" + s, s));
		m.setSubOrders(subs);
		OrderListActivity a = open(OrderListActivity.class, with(OrderListActivity.class, m));
		ListView l = a.findViewById(R.id.orders);
		for (int p = 0; p < states.length; p++) {
			View r = row(l, p);
			assertEquals("t(" + want[p] + ")", text(r, R.id.order_time));
			// The arrow and the tap agree: states 7 and 11 up open details, while 4, 5, 6 and 10
			// show no arrow and start nothing.
			boolean opens = states[p] == 7 || states[p] >= 11;
			assertEquals(opens ? View.VISIBLE : View.GONE, r.findViewById(R.id.next_icon).getVisibility());
			Intent i = tap(l, "s" + states[p]);
			if (opens)
				assertOpens(i, OrderListDetailActivity.class, "s" + states[p]);
			else
				assertNull(i);
		}
	}

	/** My fix, then the polled car, both framed on the map; an unknown car's message becomes the title. */
	@Test
	public void driverPosition() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9087);
		fix.setLongitude(116.3975);
		// D003 is a car the server knows; D999 is not.
		for (String id : new String[] { "D003", "D999" }) {
			ActivityController<DriverPositioinActivity> c = Robolectric.buildActivity(DriverPositioinActivity.class,
					with(DriverPositioinActivity.class, id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup();
			DriverPositioinActivity a = c.get();
			MapView m = a.mMapView;
			// My fix alone adds one overlay and centres the map on it, 39908700 and 116397500 in
			// E6.
			shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			Backend.until(() -> a.overlays.size() == 1);
			GeoPoint me = m.getMapCenter();
			assertEquals(39908700, me.getLatitudeE6());
			assertEquals(116397500, me.getLongitudeE6());
			((TimerTask) ReflectionHelpers.getField(a, "task")).run();
			if (id.equals("D003")) {
				Backend.until(() -> a.overlays.size() == 2);
				Map<String, Object> car = server.car(id);
				// The car's degrees are scaled to E6 and truncated by the cast.
				GeoPoint p = new GeoPoint((int) ((Double) car.get("latitude") * 1E6), (int) ((Double) car.get("longitude") * 1E6));
				// The map centres on the midpoint of the car and me; integer halving allows a
				// difference of 1.
				assertEquals((p.getLatitudeE6() + me.getLatitudeE6()) / 2, m.getMapCenter().getLatitudeE6(), 1);
				assertEquals((p.getLongitudeE6() + me.getLongitudeE6()) / 2, m.getMapCenter().getLongitudeE6(), 1);
				for (GeoPoint g : new GeoPoint[] { p, me }) {
					Point px = m.getProjection().toPixels(g, null);
					// Both points project inside the view's bounds, so the zoom frames them
					// together.
					assertTrue(px.x >= 0 && px.x <= m.getWidth() && px.y >= 0 && px.y <= m.getHeight());
				}
			} else {
				// For an unknown car the server's message replaces the title, and no car overlay
				// is added.
				Backend.until(() -> "司机不存在".equals(((TextView) a.findViewById(R.id.main_title)).getText().toString()));
				assertEquals(1, a.overlays.size());
			}
			// Each screen is destroyed before the next id opens its own.
			c.pause().stop().destroy();
		}
	}

	/** Rules: back after leaving briefly, my fix moves the map again; a fetch that comes back empty after the screen closed shows no alert. */
	@Test
	public void driverPositionResumeAndClose() throws Exception {
		ActivityController<DriverPositioinActivity> c = Robolectric.buildActivity(DriverPositioinActivity.class, with(DriverPositioinActivity.class, "D003")).setup();
		// Paused and resumed before the fix, so a moved map shows the location listener is active
		// again after resume.
		DriverPositioinActivity a = c.pause().resume().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.95);
		fix.setLongitude(116.4);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// 39.95 becomes 39950000 in E6 once the fix has been handled.
		Backend.until(() -> a.mMapView.getMapCenter().getLatitudeE6() == 39950000);
		// Captured before the screen closes so it can still be run afterwards.
		TimerTask fetch = ReflectionHelpers.getField(a, "task");
		a.finish();
		c.pause().stop().destroy();
		// Run against a closed port after destroy; the fetch gets nothing back, and the assert
		// below requires that no alert appears.
		Backend.offline(fetch::run);
		ShadowLooper.idleMainLooper();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
