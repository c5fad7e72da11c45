/*
 * Robolectric tests of ordering: ConfirmOrderActivity, OrderingSucceedActivity and
 * CancelOrderActivity, checked against the DuduServer returned by Backend.signedIn. Orders start
 * at FAR, and server.order(id) returns the stored fields so a test can check what the screen sent.
 * ConfirmOrderActivity is driven through its chain of list dialogs by clicking items in the latest
 * alert, then a time picker. Each placed order is cancelled after the checks, some via
 * cancelAfter's try/finally. Steps meant to hit an unreachable server run inside Backend.offline
 * and wait on Backend.alerted.
 */
package com.rallevel.car.activity;

import static com.rallevel.car.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.DuduServer;

import com.rallevel.car.Backend;
import com.rallevel.car.entity.MyLocation;
import com.rallevel.car.entity.Order;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.PreferenceUtil;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderingTest {
	static final double FAR = 39.70, LNG = 116.10;// 5 公里内无车：订单一直等待
	/**
	 * Server record store, read by order id after each request.
	 */
	DuduServer server;
	Application app;

	@Before
	public void setUp() {
		server = Backend.signedIn();
		app = RuntimeEnvironment.getApplication();
	}

	static MyLocation loc(double lat, String type) {
		MyLocation l = new MyLocation();
		l.setStartLatitude(lat);
		// Latitude 0 yields an all-zero location, used to draw the "请选择上车地点" refusal; otherwise
		// the end is 0.1° north of the start, e.g. 39.70 → 39.80.
		l.setStartLongitude(lat == 0 ? 0 : LNG);
		l.setEndLatitude(lat == 0 ? 0 : lat + 0.1);
		l.setEndLongitude(lat == 0 ? 0 : LNG);
		l.setStartAddressName("上车点");
		l.setEndAddressName("下车点");
		l.setCarType(type);
		return l;
	}

	static Order place(String type) {
		return CarNetUtil.requestOder(loc(FAR, type), "13800000000", "2", "0", "-1", "08:00", "17:00", "S1001");
	}

	static void cancel(String id) {
		CarNetUtil.cancleOrder(id, "", "S1001");
	}

	<T extends Activity> T start(Class<T> c, Object data) {
		// A String goes in as a String extra (the order id CancelOrderActivity reads); anything
		// else is cast to Serializable and fails if it isn't one.
		Intent i = new Intent(app, c);
		if (data instanceof String)
			i.putExtra("data", (String) data);
		else
			i.putExtra("data", (java.io.Serializable) data);
		return Backend.open(c, i);
	}

	static void pick(int item) {
		// Clicks an item by index in the latest alert and idles the looper so the next dialog in
		// the chain is shown.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void setTime(int h, int m) {
		TimePickerDialog d = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Sets the picker, confirms it and idles so the chosen time reaches the screen.
		d.updateTime(h, m);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent started(Class<?> c) {
		// Intents are read from the application shadow, so starts from any of the activities
		// opened here count; a started intent is awaited before it is popped.
		Backend.until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	// The dialog chain's choices (second type, tail, work use, dudu, start time) go into request_order.
	@Test
	public void confirmOrderSendsTheChoices() {
		ConfirmOrderActivity a = start(ConfirmOrderActivity.class, loc(FAR, "1"));
		View tail = a.findViewById(R.id.end_car_number_layout);
		// Picks follow the dialog chain: order type item 1 shows the tail row and later shows
		// 限行日用车, sent as "3"; then tail item 10, use item 1, class item 2, and 08:05.
		pick(1);
		assertEquals(View.VISIBLE, tail.getVisibility());
		pick(10);
		pick(1);
		pick(2);
		setTime(8, 5);
		assertEquals("08:05", text(a, R.id.start_time_text));
		// No back time chosen: shown as 不填 and sent as "0".
		assertEquals("不填", text(a, R.id.back_time_text));
		assertEquals("限行日用车", text(a, R.id.order_type_text));
		a.findViewById(R.id.commit_order).performClick();
		Order o = (Order) started(OrderingSucceedActivity.class).getSerializableExtra("data");
		assertEquals("1", o.getResult());
		// Record read before cancelling, so it holds the fields as placed.
		Map<String, Object> s = server.order(o.getId());
		cancel(o.getId());
		assertEquals("3", s.get("_orderType"));
		assertEquals("-1", s.get("_carEndNum"));
		assertEquals("1", s.get("_useTimeType"));
		assertEquals("2", s.get("carType"));
		assertEquals("08:05", s.get("_leaveTime"));
		assertEquals("0", s.get("_backTime"));
		assertEquals("上车点", s.get("startPlace"));
		assertTrue(a.isFinishing());
	}

	// First type hides the tail number; back-home use skips the start time and sends it as "0"; the class "all" replaces the main page's.
	@Test
	public void firstTypeAndBackHomeUse() {
		ConfirmOrderActivity a = start(ConfirmOrderActivity.class, loc(FAR, "2"));
		View tail = a.findViewById(R.id.end_car_number_layout);
		pick(1);
		assertEquals(View.VISIBLE, tail.getVisibility());
		// Reopening the order-type dialog and taking item 0 hides the tail row again; that type is
		// sent as "2".
		a.findViewById(R.id.order_type_text).performClick();
		pick(0);
		assertEquals(View.GONE, tail.getVisibility());
		// Use item 2 skips the start time (不填, sent as "0"), and the next picker sets the back
		// time 18:30.
		pick(2);
		pick(0);
		assertEquals("不填", text(a, R.id.start_time_text));
		setTime(18, 30);
		a.findViewById(R.id.commit_order).performClick();
		Order o = (Order) started(OrderingSucceedActivity.class).getSerializableExtra("data");
		Map<String, Object> s = server.order(o.getId());
		cancel(o.getId());
		assertEquals("2", s.get("_orderType"));
		assertEquals("2", s.get("_useTimeType"));
		// Class item 0 replaces the "2" passed in the MyLocation.
		assertEquals("0", s.get("carType"));
		assertEquals("0", s.get("_leaveTime"));
		assertEquals("18:30", s.get("_backTime"));
	}

	// Errors: a refused order toasts the server's message; an unreachable server shows the error alert.
	@Test
	public void confirmOrderRefusedOrFailed() throws Exception {
		ConfirmOrderActivity a = start(ConfirmOrderActivity.class, loc(0, "0"));
		a.findViewById(R.id.commit_order).performClick();
		Backend.until(() -> "请选择上车地点".equals(ShadowToast.getTextOfLatestToast()));
		ConfirmOrderActivity b = start(ConfirmOrderActivity.class, loc(FAR, "0"));
		Backend.offline(() -> {
			b.findViewById(R.id.commit_order).performClick();
			Backend.until(Backend::alerted);
		});
		// No screen was started by either failure.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	// Waiting title, pre-order text with the id, latest messages with the pay link, cancel button; a cancelled order; an unreachable server alerts.
	@Test
	public void orderPlacedShowsMessages() throws Exception {
		// Each % in the stored template is replaced by the order id, as the showtext assertion
		// traces.
		new PreferenceUtil(app).putString("order_receiver_data", "订单%已提交，请等待%");
		Order o = place("2");
		String id = o.getId();
		Map<String, Object> s = server.order(id);
		// Amount still to charge: consumption total minus remaining money, expected as the charge
		// screen's extra within 0.01.
		double need = (Double) s.get("moneyConsumTotal") - (Double) s.get("restMoney");
		cancelAfter(id, () -> {
			OrderingSucceedActivity a = start(OrderingSucceedActivity.class, o);
			assertEquals("等待司机接单中", text(a, R.id.titletext));
			assertEquals("订单" + id + "已提交，请等待" + id, text(a, R.id.showtext));
			ListView list = a.findViewById(R.id.middle_message_list);
			Backend.until(() -> list.getAdapter() != null);
			// Two messages: the pay reminder first, then the filled template's first part.
			assertEquals(2, list.getAdapter().getCount());
			View pay = list.getAdapter().getView(0, null, list);
			assertTrue(text(pay, R.id.order_latest_news).contains("还需充值"));
			assertEquals("订单" + id + "已提交", text(list.getAdapter().getView(1, null, list), R.id.order_latest_news));
			pay.findViewById(R.id.remaind_to_pan).performClick();
			assertEquals(need, started(AccountChargeActivity.class).getDoubleExtra("data", 0), 0.01);
			a.findViewById(R.id.right_button).performClick();
			assertEquals(id, started(CancelOrderActivity.class).getStringExtra("data"));
		});
		Order gone = new Order();
		gone.setId(id);
		// A state-11 order shows the cancelled title and text and hides the message list.
		gone.setState(11);
		OrderingSucceedActivity b = start(OrderingSucceedActivity.class, gone);
		assertEquals("已取消", text(b, R.id.titletext));
		assertEquals("订单已取消", text(b, R.id.showtext));
		assertEquals(View.GONE, b.findViewById(R.id.middle_message_list).getVisibility());
		Backend.offline(() -> {
			start(OrderingSucceedActivity.class, o);
			Backend.until(Backend::alerted);
		});
	}

	/**
	 * Runs the steps, then cancels the order even if a step throws.
	 */
	static void cancelAfter(String id, Runnable steps) {
		try {
			steps.run();
		} finally {
			cancel(id);
		}
	}

	// The typed reason is sent, "退单成功" and back to the main page.
	@Test
	public void cancelOrderSendsReason() {
		String id = place("0").getId();
		CancelOrderActivity a = start(CancelOrderActivity.class, id);
		((EditText) a.findViewById(R.id.reject_order_reson)).setText("等太久了");
		a.findViewById(R.id.ok).performClick();
		Intent i = started(SelectLoctionActivity.class);
		assertEquals("退单成功", ShadowToast.getTextOfLatestToast());
		// The main page is started with FLAG_ACTIVITY_CLEAR_TOP.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(a.isFinishing());
		// After cancel, the server record has state 11 and the typed reason.
		assertEquals(11, server.order(id).get("state"));
		assertEquals("等太久了", server.order(id).get("_reason"));
	}

	// Cancel of an unknown, a finished and a cancelled order toasts the server's message; an unreachable server alerts.
	@Test
	public void cancelRefusedOrFailed() throws Exception {
		String id = place("0").getId();
		cancel(id);
		// Cases: an unknown id, order 1001, which stays at state 7, and the order just cancelled.
		String[][] cases = { { "999999", "订单不存在" }, { "1001", "订单已完成，不能取消" }, { id, "订单已取消" } };
		for (String[] c : cases) {
			start(CancelOrderActivity.class, c[0]).findViewById(R.id.ok).performClick();
			Backend.until(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
		}
		assertEquals(7, server.order("1001").get("state"));
		CancelOrderActivity a = start(CancelOrderActivity.class, id);
		Backend.offline(() -> {
			a.findViewById(R.id.ok).performClick();
			Backend.until(Backend::alerted);
		});
		// Failed cancels start no screen.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}
}
