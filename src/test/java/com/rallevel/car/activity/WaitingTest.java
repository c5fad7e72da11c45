/*
 * Robolectric tests of the order-waiting flow against the signed-in test backend: the waiting
 * screen CreateOrderSucceedActivity, the polling DuduService and the driver screen
 * OrderFinishActivity. Each test that places an order through CarNetUtil cancels it in a finally
 * block, so no open order is left for the next test. Timers are swapped for quick() ones through
 * reflection before the lifecycle starts, so the first poll runs at once. Countdowns are driven by
 * idling the main looper, and started activities, services and broadcasts are read back from the
 * application's shadow.
 */
package com.rallevel.car.activity;

import static com.rallevel.car.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import backend.DuduServer;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.rallevel.car.Backend;
import com.rallevel.car.entity.MyLocation;
import com.rallevel.car.service.DuduService;
import com.rallevel.car.util.CarNetUtil;

import java.time.Duration;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WaitingTest {
	/**
	 * The car_price text while no driver has the order; tests wait for it before idling, so the
	 * countdown has begun.
	 */
	static final String WAITING = "正在为你安排订单中";
	DuduServer server;
	Application app;

	@Before
	public void setUp() {
		server = Backend.signedIn();
		app = RuntimeEnvironment.getApplication();
	}

	/** An order far from every car (it keeps waiting) or at the fleet's centre with any class (a driver takes it at once). */
	static String place(boolean near) {
		MyLocation l = new MyLocation();
		l.setStartLatitude(near ? 39.9087 : 39.70);
		l.setStartLongitude(near ? 116.3975 : 116.10);
		l.setCarType("0");
		// Returns the new order's id, which the tests pass on as the "data" extra and to cancel().
		return CarNetUtil.requestOder(l, "13800000000", "2", "0", "-1", "08:00", "17:00", "S1001").getId();
	}

	static void cancel(String id) {
		// Called from every finally block that placed an order.
		CarNetUtil.cancleOrder(id, "", "S1001");
	}

	/** A timer whose first run comes at once instead of after the app's 5 s. */
	static Timer quick() {
		// A daemon timer, so tasks left scheduled do not keep the test JVM alive.
		return new Timer(true) {
			@Override
			public void schedule(TimerTask task, long delay, long period) {
				// Only the three-argument form is overridden, so a one-shot schedule(task, delay)
				// keeps its delay.
				super.schedule(task, 0, period);
			}
		};
	}

	<T extends Activity> ActivityController<T> open(Class<T> c, String id) {
		// Returns an unstarted controller, so a test can set fields before setup().
		return Robolectric.buildActivity(c, new Intent(app, c).putExtra("data", id));
	}

	ServiceController<DuduService> service(String action, String id) {
		ServiceController<DuduService> s = Robolectric.buildService(DuduService.class, new Intent(app, DuduService.class).setAction(action).putExtra("data", id));
		// Swapped after the service object is built but before create() and startCommand(), so its
		// polling starts with no delay.
		ReflectionHelpers.setField(s.get(), "timer", quick());
		return s.create().startCommand(0, 1);
	}

	static String digits(Activity a) {
		// Joins the four one-digit views into mmss text; two minutes reads "0200".
		return text(a, R.id.time_minutes_first) + text(a, R.id.time_minutes_second) + text(a, R.id.time_second_first) + text(a, R.id.time_second_second);
	}

	/** The four digits show mm:ss of the seconds left (a tick may land a hair after the second). */
	static void shows(Activity a, int s) {
		String d = digits(a);
		// The digits are the failure message, so a wrong countdown shows what was on screen.
		assertTrue(d, d.equals(mmss(s)) || d.equals(mmss(s - 1)));
	}

	static String mmss(int s) {
		// Tens of minutes, minutes, tens of seconds, seconds: 1800 gives 3, 0, 0, 0 as "3000"; 59
		// gives "0059". s / 600 is one digit only below 6000 s (100 min).
		return "" + s / 600 + s / 60 % 10 + s % 60 / 10 + s % 10;
	}

	Intent started(Class<?> c) {
		// The screen starts activities asynchronously; peek waits without consuming, then get
		// consumes, so the next call sees the next start.
		Backend.until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent i = shadowOf(app).getNextStartedActivity();
		// A null class skips the component check, for implicit intents such as the dial.
		if (c != null)
			assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	Intent service() {
		Backend.until(() -> shadowOf(app).peekNextStartedService() != null);
		return shadowOf(app).getNextStartedService();
	}

	static void idle(int seconds) {
		// Advances the main looper's clock and runs every task that falls due, which drives the
		// countdown ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static AlertDialog prompt() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The "continue waiting?" prompt must be on screen when asked for.
		assertTrue(d.isShowing());
		assertEquals("是否继续等待？", shadowOf(d).getMessage());
		return d;
	}

	// Waiting text, 2-minute countdown, DuduService start_timer; refresh asks the service and toasts on its broadcast; cancel.
	@Test
	public void waitingForADriver() {
		String id = place(false);
		try {
			CreateOrderSucceedActivity a = open(CreateOrderSucceedActivity.class, id).setup().get();
			// The first service start is start_timer carrying the order id.
			Intent timer = service();
			assertEquals("start_timer", timer.getAction());
			assertEquals(id, timer.getStringExtra("data"));
			assertEquals(WAITING, text(a, R.id.car_price));
			assertEquals("系统派单", text(a, R.id.receive_time));
			assertEquals("0200", digits(a));
			a.findViewById(R.id.right_button).performClick();
			Intent refresh = service();
			assertEquals("get_later_order", refresh.getAction());
			assertEquals(id, refresh.getStringExtra("data"));
			// Robolectric only records the refresh start, so the test runs the service itself with
			// that intent.
			ServiceController<DuduService> s = Robolectric.buildService(DuduService.class, refresh).create().startCommand(0, 1);
			Backend.until(() -> "正在获取最新状态…".equals(ShadowToast.getTextOfLatestToast()));
			// Destroyed so the service stops polling before the test goes on.
			s.destroy();
			a.findViewById(R.id.cancel_order).performClick();
			assertEquals(id, started(CancelOrderActivity.class).getStringExtra("data"));
		} finally {
			cancel(id);
		}
	}

	// Countdown digits and prompts: 2 min, 2 min, then manual dispatch with 30 min; add ten extends the server's wait and the countdown.
	@Test
	public void promptsAndAddTenMinutes() {
		String id = place(false);
		try {
			CreateOrderSucceedActivity a = open(CreateOrderSucceedActivity.class, id).setup().get();
			View addTen = a.findViewById(R.id.add_ten_minitues);
			Backend.until(() -> WAITING.equals(text(a, R.id.car_price)));
			// 61 s of 120: 59 s left, and shows() also accepts 58.
			idle(61);
			shows(a, 59);
			// 121 s in all, past the first two minutes, so the prompt shows.
			idle(60);
			// Continuing starts a second two minutes of system dispatch, with add ten still
			// hidden.
			prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals("系统派单", text(a, R.id.receive_time));
			assertEquals(View.GONE, addTen.getVisibility());
			// Past the second two minutes: manual dispatch, add ten shown and the prompt again.
			idle(121);
			assertEquals("人工派单", text(a, R.id.receive_time));
			assertEquals(View.VISIBLE, addTen.getVisibility());
			prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs the tasks already due without moving the clock.
			idle(0);
			shows(a, 30 * 60);
			// Held as a double so the next assert can compare with a zero delta.
			double wait = (Long) server.order(id).get("_waitUntil");
			addTen.performClick();
			Backend.until(() -> "您已成功增加十分钟倒计时".equals(ShadowToast.getTextOfLatestToast()));
			// 600000 ms is ten minutes; 40 min is 2400 s, shown as "4000" (or "3959").
			assertEquals(wait + 600000, (Long) server.order(id).get("_waitUntil"), 0);
			shows(a, 40 * 60);
		} finally {
			cancel(id);
		}
	}

	// Errors: add ten refused by the server toasts and starts no countdown; an unreachable server shows the error alert.
	@Test
	public void waitingErrors() throws Exception {
		// Order 1005 is a cancelled order on the backend (state 11 in CarNetUtilTest).
		CreateOrderSucceedActivity a = open(CreateOrderSucceedActivity.class, "1005").setup().get();
		Backend.until(() -> "系统取消订单".equals(text(a, R.id.receive_time)));
		String before = digits(a);
		a.findViewById(R.id.add_ten_minitues).performClick();
		Backend.until(() -> "增加十分钟失败".equals(ShadowToast.getTextOfLatestToast()));
		// Two seconds with unchanged digits show no countdown started.
		idle(2);
		assertEquals(before, digits(a));
		Backend.offline(() -> {
			open(CreateOrderSucceedActivity.class, "1005").setup();
			// Backend.offline runs the block with the server unreachable; the screen must raise
			// its error alert.
			Backend.until(Backend::alerted);
		});
	}

	// A driver (state 2) shows "已经有司机接单", a cancelled order (10+) "系统取消订单"; neither counts down.
	@Test
	public void driverOrCancelledEndsWaiting() {
		// An order near the fleet is taken by a driver at once.
		String id = place(true);
		try {
			CreateOrderSucceedActivity a = open(CreateOrderSucceedActivity.class, id).setup().get();
			Backend.until(() -> "已经有司机接单".equals(text(a, R.id.car_price)));
		} finally {
			cancel(id);
		}
		CreateOrderSucceedActivity b = open(CreateOrderSucceedActivity.class, "1005").setup().get();
		Backend.until(() -> "系统取消订单".equals(text(b, R.id.receive_time)));
		// Neither the taken nor the cancelled order starts a start_timer service.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	// start_timer polls get_change_orders; a driver opens OrderFinishActivity with the id and stops the service.
	@Test
	public void pollOpensDriverScreen() {
		String id = place(true);
		try {
			// The quick timer makes the first get_change_orders poll run at once.
			ServiceController<DuduService> s = service("start_timer", id);
			Intent i = started(OrderFinishActivity.class);
			assertEquals(id, i.getStringExtra("data"));
			// The activity is started from the service, not from an activity, so it needs a new
			// task.
			assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			assertTrue(shadowOf(s.get()).isStoppedBySelf());
			s.destroy();
		} finally {
			cancel(id);
		}
	}

	// No change broadcasts "result_get_later_order" and keeps polling; a cancelled order (10+) and "destory_activity" stop it; a restart with no intent starts nothing.
	@Test
	public void pollBranches() {
		ServiceController<DuduService> restarted = Robolectric.buildService(DuduService.class).create();
		// A null intent is what the system passes when restarting the service; called directly,
		// since startCommand always passes the controller's intent.
		restarted.get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
		restarted.destroy();
		ServiceController<DuduService> gone = service("start_timer", "1005");
		Backend.until(() -> shadowOf(gone.get()).isStoppedBySelf());
		gone.destroy();
		// Neither the restart nor the cancelled order sent a broadcast.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		String id = place(false);
		try {
			ServiceController<DuduService> s = service("start_timer", id);
			Backend.until(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
			assertEquals("result_get_later_order", shadowOf(app).getBroadcastIntents().get(0).getAction());
			assertFalse(shadowOf(s.get()).isStoppedBySelf());
			// The action name is spelled as the app registers it.
			app.sendBroadcast(new Intent("destory_activity"));
			Backend.until(() -> shadowOf(s.get()).isStoppedBySelf());
			s.destroy();
		} finally {
			cancel(id);
		}
		// No poll in this test opened a screen.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	// Driver, phone, colour, class and state from the order; the car polled onto the map; call dials; cancel.
	@Test
	public void driverAccepted() {
		String id = place(true);
		try {
			Map<String, Object> o = server.order(id);
			ActivityController<OrderFinishActivity> c = open(OrderFinishActivity.class, id);
			// Swapped before setup() so the car's position poll runs at once.
			ReflectionHelpers.setField(c.get(), "timer", quick());
			OrderFinishActivity a = c.setup().get();
			Backend.until(() -> o.get("driverName").equals(text(a, R.id.car_driver)));
			assertEquals("已经有司机接单", text(a, R.id.car_state));
			assertEquals(o.get("driverPhone"), text(a, R.id.car_phone));
			assertEquals(o.get("carColor"), text(a, R.id.car_color));
			assertEquals("1".equals(o.get("carType")) ? "出租车" : "嘟嘟车", text(a, R.id.car_evaluate));
			MapView map = a.findViewById(R.id.itemizedoverlayview);
			// One overlay: the driver's car marker.
			Backend.until(() -> map.getOverlays().size() == 1);
			Map<String, Object> car = server.car((String) o.get("driverId"));
			GeoPoint at = map.getMapCenter();
			// GeoPoint holds microdegrees, so degrees times 1E6 cast to int.
			assertEquals((int) ((Double) car.get("latitude") * 1E6), at.getLatitudeE6());
			assertEquals((int) ((Double) car.get("longitude") * 1E6), at.getLongitudeE6());
			a.findViewById(R.id.call_driver).performClick();
			Intent call = started(null);
			assertEquals(Intent.ACTION_DIAL, call.getAction());
			assertEquals("tel:" + o.get("driverPhone"), call.getDataString());
			a.findViewById(R.id.cancle_book).performClick();
			assertEquals(id, started(CancelOrderActivity.class).getStringExtra("data"));
			c.pause().stop().destroy();
			// Closing this screen must not release the application's map manager.
			assertNotNull(((DuduCarApplactin) app).mBMapMan);// the main page below still uses it
		} finally {
			cancel(id);
		}
	}
}
