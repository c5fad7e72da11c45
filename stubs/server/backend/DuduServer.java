/**
 * Stand-in for the app's backend: the calls of CarNetUtil (/mobileapinew7/..., /uppayapi/get_uppay_order)
 * and the UnionPay test server of InitTask (/getPaa?id=N). Every answer is computed from the request and
 * the state in memory, seeded from seed.txt beside this file. The "sign" parameter is taken as it comes.
 * Run from the repo root: java stubs/server/backend/DuduServer.java [port [seed file]] (port 8080 by default).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class DuduServer implements HttpHandler {
	static final String API = "/mobileapinew7/";
	static final String SEED = "stubs/server/backend/seed.txt";
	static final double DISPATCH_RADIUS = 5000;// 米
	static final long WAIT = 30 * 60000L;// 等待派单的时间
	/** The keys of every order object (CarNetUtil.setOrder); numbers are in NUM. */
	static final String[] ORDER_KEYS = { "orderId", "isNow", "isSelf", "startPlace", "telephone", "userName", "state", "orderTime",
			"endPlace", "moneyConsumTotal", "rewardMoneyConsumTotal", "startMoney", "orderBaseMoney", "driverMoney", "driveMoney",
			"otherMoney", "restMoney", "starRate", "orderType", "cancelTime", "driverName", "driverId", "driverPhone",
			"driverLatitude", "driverLongitude", "driverSuccRate", "carColor", "carType", "carSeatCount", "carNumber", "carBrand" };
	static final Set<String> NUM = new HashSet<String>(Arrays.asList("state", "orderType", "moneyConsumTotal",
			"rewardMoneyConsumTotal", "startMoney", "orderBaseMoney", "driverMoney", "driveMoney", "otherMoney", "restMoney",
			"driverLatitude", "driverLongitude", "latitude", "longitude", "moneyRest", "moneyRestReward"));
	/** Car fields an order takes over when it is dispatched. */
	static final String[] CAR_KEYS = { "driverId", "driverName", "driverPhone", "driverSuccRate", "carColor", "carType",
			"carSeatCount", "carNumber", "carBrand" };

	final Map<String, Object> init = new LinkedHashMap<String, Object>(), pay = new LinkedHashMap<String, Object>();
	final Map<String, Map<String, Object>> cars = new LinkedHashMap<String, Map<String, Object>>();
	final Map<String, Map<String, Object>> orders = new LinkedHashMap<String, Map<String, Object>>();
	final Map<String, Map<String, Object>> accounts = new HashMap<String, Map<String, Object>>();// 按手机号
	final Map<String, String> sessions = new HashMap<String, String>();// session_id -> 手机号
	final Map<String, String> codes = new HashMap<String, String>();// 手机号 -> 验证码
	final List<String> reports = new ArrayList<String>(), trades = new ArrayList<String>();
	final Random random = new Random();
	int nextId = 1;
	HttpServer http;

	DuduServer(String seed) throws IOException {
		for (String line : Files.readAllLines(Paths.get(seed), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|");
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (int i = 1; i < f.length; i++) {
				int e = f[i].indexOf('=');
				String k = f[i].substring(0, e), v = f[i].substring(e + 1);
				m.put(k, NUM.contains(k) ? number(k, v) : "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v);
			}
			if ("set".equals(f[0]))
				init.putAll(m);
			else if ("pay".equals(f[0]))
				pay.putAll(m);
			else if ("car".equals(f[0]))
				cars.put((String) m.get("driverId"), m);
			else if ("acct".equals(f[0])) {
				accounts.put((String) m.get("username"), m);
				sessions.put((String) m.get("session"), (String) m.get("username"));
			} else if ("order".equals(f[0])) {
				Map<String, Object> o = newOrder();
				o.putAll(m);
				Map<String, Object> parent = orders.get(o.get("_parent"));
				if (parent != null)
					o.put("_owner", parent.get("_owner"));
				Map<String, Object> car = cars.get(o.get("driverId"));
				if (car != null)
					takeCar(o, car);
				orders.put((String) o.get("orderId"), o);
				nextId = Math.max(nextId, Integer.parseInt((String) o.get("orderId")) + 1);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		DuduServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : SEED);
		System.out.println("DuduServer on port " + s.port());
	}

	public static DuduServer start(int port) throws IOException {
		return start(port, SEED);
	}

	static DuduServer start(int port, String seed) throws IOException {
		DuduServer s = new DuduServer(seed);
		s.http = HttpServer.create(new InetSocketAddress(port), 0);
		s.http.createContext("/", s);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** A copy of the order's stored fields (keys starting with "_" are the request's own parameters), or null. */
	public synchronized Map<String, Object> order(String id) {
		Map<String, Object> o = orders.get(id);
		return o == null ? null : new LinkedHashMap<String, Object>(o);
	}

	/** A copy of the car's fields; "_order" holds the order it serves. */
	public synchronized Map<String, Object> car(String driverId) {
		Map<String, Object> c = cars.get(driverId);
		return c == null ? null : new LinkedHashMap<String, Object>(c);
	}

	public synchronized List<String> reports() {
		return new ArrayList<String>(reports);
	}

	public synchronized String loginCode(String phone) {
		return codes.get(phone);
	}

	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), body = "", type = "application/json; charset=UTF-8";
		int code = 200;
		try {
			Map<String, String> q = query(x.getRequestURI().getRawQuery());
			synchronized (this) {
				if (path.startsWith(API)) {
					Map<String, Object> r = api(path.substring(API.length()), q);
					if (r == null)
						code = 404;
					else
						body = json(r);
				} else if ("/uppayapi/get_uppay_order".equals(path)) {
					type = "text/plain; charset=UTF-8";
					if (num(q.get("money")) > 0) {
						body = stamp() + String.format("%04d", trades.size() + 1);
						trades.add(body + " " + q.get("money") + " " + q.get("telephone"));
					}
				} else if ("/getPaa".equals(path)) {// 银联测试订单
					type = "text/plain; charset=UTF-8";
					int n = (int) num(q.get("id"));
					if (n > 0)
						body = stamp() + String.format("%06d", n);
				} else
					code = 404;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
			body = "";
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			x.getResponseBody().write(b);
		x.close();
	}

	Map<String, Object> api(String call, Map<String, String> q) {
		String sid = p(q, "session_id");
		Map<String, Object> o = orders.get(p(q, "orderId")), r;
		if (o != null && !owner(sid).equals(o.get("_owner")))
			o = null;// 别人的订单
		if (call.equals("get_login_code")) {
			String phone = p(q, "telephone");
			if (!phone.matches("1\\d{10}"))
				return r("0", "手机号码格式不正确");
			String c = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, c);
			System.out.println("SMS to " + phone + ": " + c);
			return r("1", "验证码已发送");
		} else if (call.equals("user_login")) {
			String phone = p(q, "username"), c = codes.get(phone);
			if (c == null || !c.equals(p(q, "password")))
				return r("0", "验证码错误");
			codes.remove(phone);
			if (!accounts.containsKey(phone)) {
				Map<String, Object> a = new LinkedHashMap<String, Object>();
				a.put("username", phone);
				a.put("moneyRest", 0.0);
				a.put("moneyRestReward", 0.0);
				accounts.put(phone, a);
			}
			String s = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			sessions.put(s, phone);
			r = r("1", "登录成功");
			r.put("session_id", s);
			return r;
		} else if (call.equals("get_cars_position")) {
			r = r("1", null);
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> c : cars.values())
				if (!c.containsKey("_order"))
					list.add(carItem(c));
			r.put("carList", list);
			return r;
		} else if (call.equals("get_select_car_position") || call.equals("get_driver_position")) {
			Map<String, Object> c = cars.get(p(q, "driverId"));
			boolean list = call.equals("get_select_car_position");
			r = c == null && list ? r("0", "司机不存在") : r("1", c == null ? "司机不存在" : null);
			if (list)
				r.put("carList", c == null ? Collections.emptyList() : Collections.singletonList(carItem(c)));
			else {
				r.put("isValid", c != null);
				r.put("latitude", c == null ? 0.0 : c.get("latitude"));
				r.put("longitude", c == null ? 0.0 : c.get("longitude"));
			}
			return r;
		} else if (call.equals("get_nearby_car_info")) {
			double lat = num(q.get("curLatitude")), lng = num(q.get("curLongitude"));
			Map<String, Object> c = nearest(lat, lng, p(q, "carType"));
			if (c == null)
				return r("0", "附近暂无空闲车辆");
			double d = dist(lat, lng, num(c.get("latitude")), num(c.get("longitude")));
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("distance", d < 1000 ? Math.round(d) + "米" : String.format("%.1f公里", d / 1000));
			info.put("needTime", Math.max(1, (long) Math.ceil(d / 500)) + "分钟");// 按每分钟500米
			r = r("1", null);
			r.put("nearbyInfo", info);
			return r;
		} else if (call.equals("request_order")) {
			if (num(q.get("latitude")) == 0 && num(q.get("longitude")) == 0)
				return r("0", "请选择上车地点");
			o = newOrder();
			for (Map.Entry<String, String> e : q.entrySet())
				o.put("_" + e.getKey(), e.getValue());
			String id = String.valueOf(nextId++);
			o.put("orderId", id);
			o.put("_owner", owner(sid));
			o.put("isNow", p(q, "isNow"));
			o.put("isSelf", p(q, "isSelf"));
			o.put("startPlace", p(q, "placeName"));
			o.put("endPlace", p(q, "endPlaceName"));
			o.put("telephone", p(q, "telephone"));
			o.put("userName", p(q, "userName"));
			o.put("carType", p(q, "carType").length() == 0 ? "0" : p(q, "carType"));
			o.put("orderType", (int) num(q.get("orderType")));
			o.put("state", 1);
			o.put("orderTime", now());
			o.put("starRate", "0");
			o.put("restMoney", balance(sid));
			o.put("_waitUntil", System.currentTimeMillis() + WAIT);
			fare(o);
			orders.put(id, o);
			dispatch(o);
			r = r("1", "下单成功");
			r.put("orderId", id);
			return r;
		} else if (call.equals("get_all_orders")) {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> x : mine(sid))
				list.add(orderJson(x));
			r = r("1", list.isEmpty() ? "暂无订单" : null);
			r.put("orderList", list);
			return r;
		} else if (call.equals("get_account_info")) {
			Map<String, Object> a = accounts.get(sessions.get(sid));
			if (a == null)
				return r("0", "用户未登录");
			r = r("1", null);
			r.put("moneyRest", fmt(num(a.get("moneyRest"))));
			r.put("moneyRestReward", fmt(num(a.get("moneyRestReward"))));
			return r;
		} else if (call.equals("user_report")) {
			String text = p(q, "content").trim();
			if (text.length() == 0)
				return r("0", "反馈内容不能为空");
			reports.add(text);
			return r("1", "反馈提交成功");
		} else if (call.equals("get_init_info")) {
			Map<String, Object> content = new LinkedHashMap<String, Object>(init);
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> x : mine(sid))
				if (state(x) <= 6)
					list.add(orderJson(x));
			content.put("orderList", list);
			r = r("1", null);
			r.put("resultContent", content);
			r.put("needPayInfo", pay);
			return r;
		}
		// 以下都针对一个订单
		if (!call.matches("get_change_orders|cancle_request_order|order_wait_more|order_rate|get_order_msg_detail"))
			return null;
		if (o == null)
			return call.equals("get_change_orders") ? orderList(r("0", "订单不存在"), null) : r("0", "订单不存在");
		int s = state(o);
		if (call.equals("get_change_orders")) {
			if (s <= 1 && !dispatch(o) && System.currentTimeMillis() > num(o.get("_waitUntil"))) {
				o.put("state", 10);// 等待超时，系统取消
				o.put("cancelTime", now());
			}
			return orderList(r("1", null), state(o) <= 1 ? null : o);
		} else if (call.equals("cancle_request_order")) {
			if (s == 7)
				return r("0", "订单已完成，不能取消");
			if (s >= 10)
				return r("0", "订单已取消");
			if (s >= 4)
				return r("0", "订单进行中，不能取消");
			o.put("state", 11);
			o.put("cancelTime", now());
			o.put("_reason", p(q, "reason"));
			Map<String, Object> c = cars.get(o.get("driverId"));
			if (c != null && o.get("orderId").equals(c.get("_order")))
				c.remove("_order");
			return r("1", "退单成功");
		} else if (call.equals("order_wait_more")) {
			long add = (long) num(q.get("addMinutes"));
			if (s > 1 || add <= 0)
				return r("0", "订单不在等待中");
			o.put("_waitUntil", (long) num(o.get("_waitUntil")) + add * 60000);
			return r("1", null);
		} else if (call.equals("order_rate")) {
			long rate = Math.round(num(q.get("rate")));
			if (rate < 1 || rate > 5)
				return r("0", "评分不正确");
			o.put("starRate", String.valueOf(rate));
			return r("1", "评价成功");
		}
		r = r("1", null);// get_order_msg_detail
		r.put("order_info", orderJson(o));
		List<Object> latest = new ArrayList<Object>(), msgs = new ArrayList<Object>();
		for (Map<String, Object> x : mine(sid))
			if (x != o)
				latest.add(orderJson(x));
		r.put("latest_order", latest);
		double need = s < 7 ? round(num(o.get("moneyConsumTotal")) - balance(sid)) : 0;
		if (need > 0)
			msgs.add(message(2, "您的账户余额不足，还需充值" + fmt(need) + "元", now(), "立即充值"));
		if (((String) o.get("cancelTime")).length() > 0)
			msgs.add(message(1, "订单已取消", (String) o.get("cancelTime"), null));
		if (((String) o.get("driverId")).length() > 0)
			msgs.add(message(1, "司机" + o.get("driverName") + "（" + o.get("carNumber") + "）已接单", (String) o.get("_acceptTime"), null));
		msgs.add(message(1, "订单" + o.get("orderId") + "已提交", (String) o.get("orderTime"), null));
		r.put("message_info", msgs);
		r.put("need_money", Math.max(0, need));
		List<Object> subs = new ArrayList<Object>();
		for (Map<String, Object> x : subs(o))
			subs.add(orderJson(x));
		r.put("sub_order_list", subs);
		return r;
	}

	static Map<String, Object> r(String result, String msg) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("result", result);
		if (msg != null)
			r.put("msg", msg);
		return r;
	}

	Map<String, Object> orderList(Map<String, Object> r, Map<String, Object> o) {
		r.put("orderList", o == null ? Collections.emptyList() : Collections.singletonList(orderJson(o)));
		return r;
	}

	static Map<String, Object> message(int type, String content, String time, String button) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("message_type", type);
		m.put("content", content);
		m.put("create_time", time == null ? "" : time);
		if (button != null)
			m.put("button_title", button);
		return m;
	}

	static Map<String, Object> carItem(Map<String, Object> c) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("driver_id", c.get("driverId"));
		m.put("latitude", c.get("latitude"));
		m.put("longitude", c.get("longitude"));
		m.put("car_type", c.get("carType"));
		return m;
	}

	static Map<String, Object> newOrder() {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		for (String k : ORDER_KEYS)
			o.put(k, !NUM.contains(k) ? "" : k.equals("state") || k.equals("orderType") ? (Object) 0 : (Object) 0.0);
		return o;
	}

	Map<String, Object> orderJson(Map<String, Object> o) {
		Map<String, Object> j = new LinkedHashMap<String, Object>();
		for (String k : ORDER_KEYS)
			j.put(k, o.get(k));
		j.put("moneyRewardConsumTotal", o.get("rewardMoneyConsumTotal"));// get_change_orders 的键
		List<Object> subs = new ArrayList<Object>();
		for (Map<String, Object> x : subs(o))
			subs.add(orderJson(x));
		if (!subs.isEmpty())
			j.put("splitOrderInfos", subs);
		return j;
	}

	List<Map<String, Object>> subs(Map<String, Object> o) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> x : orders.values())
			if (o.get("orderId").equals(x.get("_parent")))
				l.add(x);
		return l;
	}

	/** The session's orders without sub-orders, newest first. */
	List<Map<String, Object>> mine(String sid) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> x : orders.values())
			if (owner(sid).equals(x.get("_owner")) && !x.containsKey("_parent"))
				l.add(0, x);
		return l;
	}

	String owner(String sid) {
		String phone = sessions.get(sid);
		return phone != null ? phone : sid;
	}

	double balance(String sid) {
		Map<String, Object> a = accounts.get(sessions.get(sid));
		return a == null ? 0 : num(a.get("moneyRest"));
	}

	Map<String, Object> nearest(double lat, double lng, String type) {
		Map<String, Object> best = null;
		double min = Double.MAX_VALUE;
		for (Map<String, Object> c : cars.values()) {
			double d = dist(lat, lng, num(c.get("latitude")), num(c.get("longitude")));
			if (!c.containsKey("_order") && (type.length() == 0 || type.equals("0") || type.equals(c.get("carType"))) && d < min) {
				min = d;
				best = c;
			}
		}
		return best;
	}

	/** Gives a waiting order the nearest free car of its class within 5 km. */
	boolean dispatch(Map<String, Object> o) {
		double lat = num(o.get("_latitude")), lng = num(o.get("_longitude"));
		Map<String, Object> c = nearest(lat, lng, (String) o.get("carType"));
		if (c == null || dist(lat, lng, num(c.get("latitude")), num(c.get("longitude"))) > DISPATCH_RADIUS)
			return false;
		c.put("_order", o.get("orderId"));
		takeCar(o, c);
		o.put("state", 2);
		o.put("_acceptTime", now());
		fare(o);
		return true;
	}

	static void takeCar(Map<String, Object> o, Map<String, Object> c) {
		for (String k : CAR_KEYS)
			o.put(k, c.get(k));
		o.put("driverLatitude", c.get("latitude"));
		o.put("driverLongitude", c.get("longitude"));
	}

	/** Estimate: start price (covering _startKm) plus the per-km price beyond, on the straight-line distance. */
	void fare(Map<String, Object> o) {
		String t = "2".equals(o.get("carType")) ? "duducar" : "taxi";
		double start = num(init.get(t + "StartPrice")), per = num(init.get(t + "KilometerPrice")), incl = num(init.get("_startKm"));
		double elat = num(o.get("_endLatitude")), elng = num(o.get("_endLongitude"));
		double km = elat == 0 && elng == 0 ? 0 : dist(num(o.get("_latitude")), num(o.get("_longitude")), elat, elng) / 1000;
		double drive = round(Math.max(0, km - incl) * per);
		o.put("startMoney", incl);
		o.put("orderBaseMoney", start);
		o.put("driveMoney", drive);
		o.put("moneyConsumTotal", round(start + drive));
	}

	/** Great-circle distance in metres. */
	static double dist(double lat1, double lng1, double lat2, double lng2) {
		double r = Math.PI / 180, a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
				+ Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lng2 - lng1) * r / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	static int state(Map<String, Object> o) {
		return (int) num(o.get("state"));
	}

	static Object number(String k, String v) {
		return k.equals("state") || k.equals("orderType") ? (Object) Integer.valueOf(v) : (Object) Double.valueOf(v);
	}

	/** A number or numeric text as a double, anything else 0. */
	static double num(Object v) {
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		try {
			return Double.parseDouble(((String) v).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static double round(double d) {
		return Math.round(d * 100) / 100.0;
	}

	static String fmt(double d) {
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	static String p(Map<String, String> q, String k) {
		String v = q.get(k);
		return v == null ? "" : v;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String stamp() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String s : raw.split("&")) {
				if (s.length() == 0)
					continue;
				int e = s.indexOf('=');
				q.put(URLDecoder.decode(e < 0 ? s : s.substring(0, e), StandardCharsets.UTF_8),
						e < 0 ? "" : URLDecoder.decode(s.substring(e + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	/** JSON of maps, lists, strings, numbers and booleans; map keys starting with "_" are left out. */
	static String json(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	static void write(StringBuilder b, Object v) {
		if (v instanceof Map) {
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				String k = e.getKey().toString();
				if (k.startsWith("_"))
					continue;
				if (b.charAt(b.length() - 1) != '{')
					b.append(',');
				write(b, k);
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			for (Object x : (List<?>) v) {
				if (b.charAt(b.length() - 1) != '[')
					b.append(',');
				write(b, x);
			}
			b.append(']');
		} else if (v instanceof Number || v instanceof Boolean)
			b.append(v);
		else if (v == null)
			b.append("null");
		else {
			b.append('"');
			for (char c : v.toString().toCharArray()) {
				if (c == '"' || c == '\\')
					b.append('\\').append(c);
				else if (c == '\n')
					b.append("\\n");
				else if (c < 0x20)
					b.append(String.format("\\u%04x", (int) c));
				else
					b.append(c);
			}
			b.append('"');
		}
	}
}
