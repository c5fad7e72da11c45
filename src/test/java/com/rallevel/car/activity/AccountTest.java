package com.rallevel.car.activity;

import static com.rallevel.car.Backend.open;
import static com.rallevel.car.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import backend.DuduServer;

import com.rallevel.car.Backend;
import com.rallevel.car.union.InitTask;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.PreferenceUtil;
import com.unionpay.UPPayAssist.UPPayAssist;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	static final String ALIPAY = "http://www.carpay.example/alipaywap/charge?channel=alipay_android&money=";
	DuduServer server;
	PreferenceUtil util;

	@Before
	public void setUp() {
		server = Backend.signedIn();
		util = new PreferenceUtil(RuntimeEnvironment.getApplication());
		CarNetUtil.getBaseInfo("S1001", util);// as the launcher stores it
	}

	@After
	public void tearDown() {
		UPPayAssist.answer = "cancel";
	}

	static AccountChargeActivity charge(Intent i, String balance) {
		AccountChargeActivity a = open(AccountChargeActivity.class, i);
		Backend.until(() -> balance.equals(text(a, R.id.remain_value)));
		return a;
	}

	static Intent menu(Class<?> c) {
		return new Intent(RuntimeEnvironment.getApplication(), c);
	}

	/** Sets the amount (null: as shown), picks UnionPay, submits and returns the message of the dialog that follows. */
	static String unionPay(AccountChargeActivity a, String amount) {
		if (amount != null)
			((TextView) a.findViewById(R.id.charge_value)).setText(amount);
		a.findViewById(R.id.union_pay_layout).performClick();
		a.findViewById(R.id.charge_value_submit).performClick();
		return dialog();
	}

	/** Waits for a shown alert other than a progress or InitTask's loading one, and returns its message. */
	static String dialog() {
		Backend.until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() && !message().startsWith("请稍等");
		});
		return message();
	}

	static String message() {
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	List<String> trades() {
		return ReflectionHelpers.getField(server, "trades");
	}

	String lastTrade() {
		List<String> t = trades();
		return t.isEmpty() ? "" : t.get(t.size() - 1);
	}

	static Intent alipay(AccountChargeActivity a) {
		a.findViewById(R.id.charge_value_submit).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	// From the menu: balance, least charge and phone prefilled; Alipay opens its page with the charge URL.
	@Test
	public void chargeWithAlipay() {
		AccountChargeActivity a = charge(menu(AccountChargeActivity.class), "15");
		assertEquals("50", text(a, R.id.charge_value));
		assertEquals("13800000000", text(a, R.id.phone_number));
		assertEquals("充值金额（元）", text(a, R.id.charge_title));
		Intent next = alipay(a);
		assertEquals(ZhifubaoPayActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(ALIPAY + "50.0&telephone=13800000000", next.getStringExtra("data"));
	}

	// From an order's pay link: the needed money is prefilled and sent as the UnionPay order; unpaid shows "支付取消".
	@Test
	public void chargeWithUnionPay() {
		AccountChargeActivity a = charge(new Intent(RuntimeEnvironment.getApplication(), AccountChargeActivity.class).putExtra("data", 27.5), "15");
		assertEquals("27.5", text(a, R.id.charge_value));
		assertEquals("支付取消", unionPay(a, null));
		assertTrue(lastTrade(), lastTrade().endsWith(" 27.5 13800000000"));
	}

	// The Alipay page loads the URL the charge screen built.
	@Test
	public void alipayPage() {
		AccountChargeActivity a = charge(menu(AccountChargeActivity.class), "15");
		((TextView) a.findViewById(R.id.charge_value)).setText("120");
		ZhifubaoPayActivity page = open(ZhifubaoPayActivity.class, alipay(a));
		assertEquals(ALIPAY + "120.0&telephone=13800000000", shadowOf((WebView) page.findViewById(R.id.zhifubao_view)).getLastLoadedUrl());
		assertEquals("支付宝充值", text(page, R.id.titletext));
	}

	// The plugin's success and fail answers each bring their dialog; a missing plugin offers to install it.
	@Test
	public void payResults() {
		AccountChargeActivity a = charge(menu(AccountChargeActivity.class), "15");
		UPPayAssist.answer = "success";
		assertEquals("支付成功", unionPay(a, "60"));
		ShadowDialog.getLatestDialog().dismiss();
		UPPayAssist.answer = "fail";
		assertEquals("支付失败", unionPay(a, "60"));
		ShadowDialog.getLatestDialog().dismiss();
		UPPayAssist.answer = null;
		assertEquals("银联安全支付控件未被正确安装，检查并重新安装？", unionPay(a, "60"));
	}

	// Charge mistakes: a blank amount starts nothing; no session shows the server's message instead of a balance.
	@Test
	public void chargeRejected() {
		AccountChargeActivity a = charge(menu(AccountChargeActivity.class), "15");
		int before = trades().size();
		((TextView) a.findViewById(R.id.charge_value)).setText(" ");
		a.findViewById(R.id.charge_value_submit).performClick();
		assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		ShadowToast.reset();
		a.findViewById(R.id.union_pay_layout).performClick();
		a.findViewById(R.id.charge_value_submit).performClick();
		assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
		assertEquals(before, trades().size());
		util.putString("session_id", "");
		AccountChargeActivity b = open(AccountChargeActivity.class, menu(AccountChargeActivity.class));
		Backend.until(() -> "用户未登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(b, R.id.remain_value));
	}

	// Started with UseTestMode, the UnionPay path takes InitTask's test order from the PAA server (no get_uppay_order) and the plugin's test mode; an unreachable server fails.
	@Test
	public void unionPayTestMode() throws Exception {
		AccountChargeActivity a = charge(menu(AccountChargeActivity.class).putExtra(InitTask.USE_TEST_MODE, true), "15");
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");// the device is on Wi-Fi (no proxy)
		shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
		int before = trades().size();
		assertEquals("支付取消", unionPay(a, null));
		assertEquals(before, trades().size());
		ShadowDialog.getLatestDialog().dismiss();
		String url = ReflectionHelpers.getStaticField(InitTask.class, "PAA_SERVER_URL");
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ReflectionHelpers.setStaticField(InitTask.class, "PAA_SERVER_URL", "http://127.0.0.1:" + port + "/getPaa?id=");
		try {
			assertEquals("网络异常，获取订单失败！", unionPay(a, null));
		} finally {
			ReflectionHelpers.setStaticField(InitTask.class, "PAA_SERVER_URL", url);
		}
	}

	// Balance and reward balance from the server; the rows open Charge and the order history.
	@Test
	public void myAccount() {
		MyAccountActivity a = open(MyAccountActivity.class, menu(MyAccountActivity.class));
		Backend.until(() -> "5".equals(text(a, R.id.free_get_rent)));
		assertEquals("15", text(a, R.id.account_remain_value));
		assertEquals("13800000000", text(a, R.id.phone_number));
		a.findViewById(R.id.charge_layout).performClick();
		assertEquals(AccountChargeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.order_manager_layout).performClick();
		assertEquals(OrderManagerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	// The price rows are built from the stored prices, taxi first.
	@Test
	public void priceList() {
		util.putString("taxiStartPrice", "11");
		PriceShowActivity a = open(PriceShowActivity.class, menu(PriceShowActivity.class));
		ListView list = a.findViewById(R.id.orders);
		String[] want = { "经济车：起步价11元，2元/公里", "嘟嘟车：起步价15元，3元/公里" };
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++)
			assertEquals(want[i], ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.order_time)).getText().toString());
	}
}
