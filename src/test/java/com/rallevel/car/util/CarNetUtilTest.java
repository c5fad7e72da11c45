/*
 * Robolectric tests of CarNetUtil: the request sign and MD5 helper, parsing of order lists and
 * order details from the test backend's fixed orders 1001 and 1005, and the null that each request
 * returns when the server cannot be reached. find() picks an order by id out of a parsed MyOrders
 * and fails the test when it is absent.
 */
package com.rallevel.car.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rallevel.car.Backend;
import com.rallevel.car.entity.MyOrders;
import com.rallevel.car.entity.Order;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarNetUtilTest {
	@Before
	public void setUp() {
		// Starts the test backend, which serves the fixed orders that the parsing test reads.
		Backend.signedIn();
	}

	static Order find(MyOrders m, String id) {
		for (Order o : m.getOrders())
			if (id.equals(o.getId()))
				return o;
		// Fails with the missing id rather than a later null pointer.
		throw new AssertionError("no order " + id);
	}

	// The sign: MD5 of the values (UTF-8) in key order plus the secret, in 32 lowercase hex digits.
	@Test
	public void sign() throws Exception {
		// A TreeMap sorts its keys as channel, money, telephone, so the values join as
		// "uppay_android", "50", "13800000000".
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("telephone", "13800000000");
		map.put("money", "50");
		map.put("channel", "uppay_android");
		// These values are ASCII, so the bytes are the same as in UTF-8.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("uppay_android" + "50" + "13800000000" + CarNetUtil.md5Secret).getBytes(StandardCharsets.US_ASCII));
		// %032x on a positive BigInteger keeps leading zeros, always giving 32 digits.
		assertEquals("&sign=" + String.format("%032x", new BigInteger(1, md5)), CarNetUtil.signParam(map));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", CarNetUtil.MD5(""));// leading zero kept
		md5 = MessageDigest.getInstance("MD5").digest("东长安街".getBytes(StandardCharsets.UTF_8));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), CarNetUtil.MD5("东长安街"));// all the bytes of Chinese text
	}

	// Parsing: orders with their car, driver, sub-orders and cancel time; the order detail's sub orders and messages.
	@Test
	public void parsesOrders() {
		MyOrders all = CarNetUtil.getAllOrders("S1001");
		assertEquals("1", all.getResult());
		Order done = find(all, "1001"), cancelled = find(all, "1005");
		assertEquals(7, done.getState());
		assertEquals(2, done.getOrderType());
		assertEquals(3, done.getSubOrders());
		// Delta 0: the money must parse exactly.
		assertEquals(42.0, done.getMoneyConsumTotal(), 0);
		assertEquals(5.0, done.getMoneyRewardConsumTotal(), 0);
		assertEquals("北京市东城区东长安街", done.getStartPlace());
		assertEquals("张师傅", done.getDriver().getName());
		assertEquals("98", done.getDriver().getDriverSuccRate());
		assertEquals("奥迪A6L", done.getCar().getBrand());
		assertEquals("京A·D2003", done.getCar().getNumber());
		assertEquals(11, cancelled.getState());
		assertEquals("2013-05-20 18:24:30", cancelled.getCacleTime());
		MyOrders detail = CarNetUtil.getOrderMsgDetail("1001", "S1001");
		assertEquals("1001", detail.getOrder().getId());
		assertEquals(3, detail.getSubOrders().size());
		assertEquals("5", detail.getSubOrders().get(0).getAppraise());
		assertEquals(11, detail.getSubOrders().get(2).getState());
		assertEquals(0, detail.getNeedMoney(), 0);
		assertEquals("订单1001已提交", detail.getLatestMessage().get(detail.getLatestMessage().size() - 1).getContent());
		// The detail's order list also holds order 1005.
		find(detail, "1005");
		// An order asked for under another user gives result "0" with a message, not null.
		MyOrders foreign = CarNetUtil.getOrderMsgDetail("1001", "nobody");
		assertEquals("0", foreign.getResult());
		assertEquals("订单不存在", foreign.getMsg());
	}

	// An unreachable server gives null (the screens' error alert), not an empty result.
	@Test
	public void unreachableServerGivesNull() throws Exception {
		String ip = Common.IP;
		// Port 0 binds a free port; the socket closes at the end of the block, so nothing listens
		// there and connections are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			Common.IP = "http://127.0.0.1:" + s.getLocalPort();
		}
		try {
			assertNull(CarNetUtil.getAccountInfo("S1001"));
			assertNull(CarNetUtil.getAllOrders("S1001"));
			assertNull(CarNetUtil.getOrderMsgDetail("1001", "S1001"));
			assertNull(CarNetUtil.userReport("好", "S1001"));
			assertNull(CarNetUtil.getUppayOrder("50", "S1001", "13800000000"));
			assertNull(CarNetUtil.getBaseInfo("S1001", new PreferenceUtil(org.robolectric.RuntimeEnvironment.getApplication())));
		} finally {
			// Common.IP is static, so it is restored for the tests that run later.
			Common.IP = ip;
		}
	}
}
