/*
 * Wraps each HTTP API call of the car-booking client in a static method that builds a signed GET
 * URL, fetches it through Common.Geturl and maps the JSON reply onto entity objects. Every request
 * follows the same order: put each query parameter into a TreeMap, pass it to signParam to get the
 * "&sign=" suffix, then append that suffix last to a URL carrying the same values. When
 * Common.Geturl returns null the method returns null, while most methods catch a parse failure and
 * return whatever object was filled so far. getBaseInfo also copies server settings into the
 * supplied PreferenceUtil, and order parsing is shared through setOrder and the getNotNull
 * helpers.
 */
package com.rallevel.car.util;

import android.text.TextUtils;
import android.widget.TextView;

import com.rallevel.car.entity.Account;
import com.rallevel.car.entity.Car;
import com.rallevel.car.entity.Cars;
import com.rallevel.car.entity.Driver;
import com.rallevel.car.entity.LatestMessage;
import com.rallevel.car.entity.MyLocation;
import com.rallevel.car.entity.MyOrders;
import com.rallevel.car.entity.Order;
import com.rallevel.car.entity.Response;
import com.rallevel.car.entity.UserInfo;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarNetUtil {
	/**
	 * Path segment placed between Common.IP and the endpoint name for every call except
	 * getUppayOrder, which uses its own "/uppayapi/" segment.
	 */
	public static final String URL_ENDEX = "/mobileapinew7/";
	/**
	 * Appended after the joined parameter values before hashing, so the signature depends on it;
	 * in the shown code it is never written into a URL.
	 */
	public static final String md5Secret = "YOUR_SIGN_SECRET";
	/**
	 * The leading '&' lets the signature be appended straight after the last query parameter of
	 * any URL built below.
	 */
	static final String signPrefix = "&sign=";

	/**
	 * Builds the sign suffix. TreeMap iterates in ascending key order, so the values (not the
	 * keys) are joined in that order with no separator, the secret is appended, and the result is
	 * MD5-hashed. Example: {session_id:"s1", orderId:"9"} iterates orderId then session_id,
	 * hashing "9s1" plus the secret. The raw values are hashed, while several URLs carry
	 * URL-encoded copies. A null value is joined as the text "null" by string concatenation.
	 */
	public static String signParam(TreeMap<String, String> map) {
		String value = "";
		for (Map.Entry<String, String> ss : map.entrySet()) {
			value += ss.getValue();
		}
		value += md5Secret;
		// Hashing has to come after the secret is appended; the digest is 32 lowercase hex
		// characters, or empty when MD5 fails.
		value = MD5(value);
		value = signPrefix + value;
		return value;
	}

	/**
	 * Returns the lowercase hex MD5 digest of the string's UTF-8 bytes, two characters per byte,
	 * or "" if the digest or the encoding can't be obtained.
	 */
	public static String MD5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");

			// UTF-8, as the values are URL-encoded, so Chinese text keeps all its bytes.
			byte[] bytes = s.getBytes("UTF-8");

			byte messageDigest[] = digest.digest(bytes);

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes 255 and
				// prints as "ff" instead of a negative number.
				int val = messageDigest[i] & 0xFF;
				// Integer.toHexString drops leading zeros, so a byte of 10 would print "a"; the
				// padded "0" makes it "0a" and keeps the digest at a fixed 32 characters.
				if (val < 16) {
					hexString.append("0");
				}
				hexString.append(Integer.toHexString(val));
			}
			return hexString.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Requests a login code for the phone number. It returns null when no body arrives, otherwise
	 * a Response with result and, when present, msg. A JSON error is swallowed and leaves the
	 * Response partly or wholly unset.
	 */
	public static Response getLoginCode(String telephoneNumber) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("telephone", telephoneNumber);
		String sign = signParam(map);
		String url = Common.IP + URL_ENDEX + "get_login_code?telephone="
				+ URLEncoder.encode(telephoneNumber) + sign;
		Response res = new Response();
		try {
			String result = Common.Geturl(url);
			if (result == null)
				res = null;
			else {
				JSONObject object = new JSONObject(result);
				res.setResult(object.getString("result"));
				if (object.has("msg"))
					res.setMsg(object.getString("msg"));
			}
		} catch (Exception e) {
		}
		return res;
	}
	/**
	 * Logs in with username and password and returns a UserInfo whose session id is the server's
	 * trimmed session_id when result is "1", and "0" for any other result. Null comes back when no
	 * body arrives or when parsing fails before the UserInfo is created, for example on invalid
	 * JSON or a missing result key.
	 */
	public static UserInfo Login(String name, String password) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("username", name);
		map.put("password", password);
		String sign = signParam(map);
		String url = Common.IP + URL_ENDEX + "user_login?username=" + URLEncoder.encode(name)
				+ "&password="+URLEncoder.encode(password) +sign;
		UserInfo userInfo = null;
		try {
			String resultText = Common.Geturl(url);
			if(resultText ==null){
				userInfo = null;
			}
			else{
				JSONObject object = new JSONObject(resultText);
				String result = object.getString("result");
				userInfo = new UserInfo();
				// The default "0" marks a failed login; if reading session_id throws afterwards,
				// the caught exception still returns this default.
				userInfo.setSession_id("0");
				if (result.equals("1")) {
					userInfo.setSession_id(object.getString("session_id").trim());
				}
			}
		} catch (Exception e) {
		}
		return userInfo;
	}

	/**
	 * Fetches car positions for a phone number into a Cars holder, one Car per carList entry with
	 * driver id, coordinates and car type. A missing carList or entry key throws, is logged, and
	 * leaves the holder with result and msg but no car list.
	 */
	public static Cars getCarsPosition(String telephoneNumber) {
		Cars carsResult = new Cars();
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("telephone", telephoneNumber);
		String sign = signParam(map);
		String url = Common.IP + URL_ENDEX + "get_cars_position?telephone="
				+ URLEncoder.encode(telephoneNumber) + sign;
		try {
			String result = Common.Geturl(url);
			if(result == null)
				carsResult = null;
			else{
				JSONObject object = new JSONObject(result);
				carsResult.setResult(object.getString("result"));
				if (object.has("msg"))
					carsResult.setMsg(object.getString("msg"));
				List<Car> cars = new ArrayList<Car>();;
				JSONArray carArray = object.getJSONArray("carList");
				// An empty array still reaches setCarss with an empty list, so a successful empty
				// reply yields a list rather than none.
				if (carArray != null && carArray.length() > 0) {
					for (int i = 0; i < carArray.length(); i++) {
						JSONObject obj = carArray.getJSONObject(i);
						Car car = new Car();
						car.setId(obj.getString("driver_id"));
						car.setLatitude(obj.getDouble("latitude"));
						car.setLontitude(obj.getDouble("longitude"));
						car.setType(obj.getString("car_type"));
						cars.add(car);
					}
				}
				carsResult.setCarss(cars);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return carsResult;
	}
	/**
	 * SimpleDateFormat treats "%20" as literal text, so formatting yields date and time joined by
	 * the URL-encoded space rather than a real space.
	 */
	static SimpleDateFormat fdate = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");

	/**
	 * Same fields as fdate, but separated by a real space.
	 */
	static SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Places a ride order from the start and end points and car type in location plus the given
	 * times, and returns an Order with result, msg and the server's orderId. Each key put into the
	 * map must also appear in the query with the same value, so the sign is computed from exactly
	 * the values the URL carries; adding or removing a parameter means changing both.
	 */
	public static Order requestOder(MyLocation location, String phoneNumber, String orderype, String useCarTime, String endCarNumber, String startTime, String arriveTime, String sessionId){
		String name = "顾客";
		String now = "0";
		String isME = "0";
		String time = "0";
		String reserveTimeType = "1";
		// One millisecond timestamp serves as both clientOrderId and ut, so those two parameters
		// always carry the same value in the map and in the URL.
		long timestamp = System.currentTimeMillis();
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("leaveTime", startTime);
		map.put("backTime", arriveTime);
		map.put("carEndNum", endCarNumber);
		map.put("carType", location.getCarType());
		map.put("clientOrderId", String.valueOf(timestamp));
		// String.valueOf here and the string concatenation in the URL turn the same coordinate
		// into the same text, which keeps the signed and sent values equal.
		map.put("latitude", String.valueOf(location.getStartLatitude())); //startLatLng
		map.put("longitude", String.valueOf(location.getStartLongitude())); 
		map.put("placeName", location.getStartAddressName());
		// end
		map.put("endLatitude", String.valueOf(location.getEndLatitude()));
		map.put("endLongitude", String.valueOf(location.getEndLongitude()));
		map.put("endPlaceName", location.getEndAddressName());
		
		map.put("orderType", orderype);
		map.put("useTimeType", useCarTime);
		map.put("reserveTimeType", reserveTimeType);
		map.put("telephone", phoneNumber);
		map.put("ut", String.valueOf(timestamp));
		map.put("happenTm", time);
		map.put("isNow", now);
		map.put("isSelf", isME);
		map.put("userName", name);
		map.put("session_id", sessionId);
		String sign = signParam(map);
		// The URL lists parameters in its own order. The sign does not follow that order, because
		// signParam always walks the TreeMap in key order.
		String url = Common.IP + URL_ENDEX +"request_order?clientOrderId="+ timestamp 
				+"&telephone="+URLEncoder.encode(phoneNumber)+
				"&isNow="+now+
				"&happenTm="+time+
				"&ut="+timestamp+
				"&latitude="+location.getStartLatitude() +
				"&longitude="+location.getStartLongitude()+
				"&placeName="+URLEncoder.encode(location.getStartAddressName())+
				"&isSelf="+isME+
				"&userName="+URLEncoder.encode(name)+
				"&carType="+location.getCarType()+
				"&leaveTime="+URLEncoder.encode(startTime)+
				"&backTime="+URLEncoder.encode(arriveTime)+
				"&carEndNum="+endCarNumber+
				"&endLatitude=" +location.getEndLatitude() +
				"&endLongitude="+location.getEndLongitude() +
				"&endPlaceName="+URLEncoder.encode(location.getEndAddressName()) +
				"&orderType="+orderype +
				"&useTimeType=" +useCarTime +
				"&reserveTimeType="+reserveTimeType+
				"&session_id="+sessionId+sign;
		Order res = new Order();
		try {
			String result = Common.Geturl(url);
			if(result ==null)
				res = null;
			else{
				JSONObject object = new JSONObject(result);
				res.setResult(object.getString("result"));
				if (object.has("msg"))
					res.setMsg(object.getString("msg"));
				// orderId is optional in the reply, so a reply without it leaves the Order id
				// unset instead of failing.
				if(object.has("orderId"))
					res.setId(object.getString("orderId"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Reads the order list for an order id and session, building each Order with a Driver and a
	 * Car straight from the entry's keys. Unlike setOrder, these reads call getString, getInt and
	 * getDouble directly, so one missing or mistyped key in any entry throws, is swallowed, and
	 * leaves the whole list unset.
	 */
	public static MyOrders getChangeOrders(String orderId, String sessionId) { // 检查订单
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("orderId", orderId);
		map.put("session_id", sessionId);
		String sign = signParam(map);
		String url = Common.IP + URL_ENDEX + "get_change_orders?orderId="
				+ orderId + "&session_id=" + sessionId +sign;
		MyOrders res = new MyOrders();
		List<Order> orders = new ArrayList<Order>();
		try {
			String result = Common.Geturl(url);
			if (result == null)
				res = null;
			else{
				JSONObject object = new JSONObject(result);
				res.setResult(object.getString("result"));
				if (object.has("msg"))
					res.setMsg(object.getString("msg"));
				JSONArray orderArray = object.getJSONArray("orderList");
				// Orders are attached only when the array is non-empty, so an empty orderList
				// leaves the MyOrders without a list.
				if (orderArray != null && orderArray.length() > 0) {
					for (int i = 0; i < orderArray.length(); i++) {
						JSONObject obj = orderArray.getJSONObject(i);
						Order order = new Order();
						order.setId(obj.getString("orderId"));
						order.setIsNow(obj.getString("isNow"));
						order.setIsSelf(obj.getString("isSelf"));
						order.setStartPlace(obj.getString("startPlace"));
						order.setTelephone(obj.getString("telephone"));
						order.setUserName(obj.getString("userName"));
						order.setState(obj.getInt("state"));
						order.setEndPlace(obj.getString("endPlace"));
						order.setMoneyConsumTotal(obj.getDouble("moneyConsumTotal"));
						order.setMoneyRewardConsumTotal(obj.getDouble("moneyRewardConsumTotal"));
						order.setAppraise(obj.getString("starRate"));
						Driver driver = new Driver();
						driver.setName(obj.getString("driverName"));
						driver.setId(obj.getString("driverId"));
						driver.setPhone(obj.getString("driverPhone"));
						driver.setLatitude(obj.getDouble("driverLatitude"));
						driver.setLongitude(obj.getDouble("driverLongitude"));
						order.setDriver(driver);
						Car car = new Car();
						car.setColor(obj.getString("carColor"));
						car.setType(obj.getString("carType"));
						car.setSeateCount(obj.getString("carSeatCount"));
						car.setNumber(obj.getString("carNumber"));
						order.setCar(car);
						orders.add(order);
					}
					res.setOrders(orders);
				}
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Cancels an order with an optional reason and returns a Response with result and msg, or null
	 * when no body arrives.
	 */
	public static Response cancleOrder(String orderId, String reanson,
			String sessionId) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		// TextUtils.isEmpty is true for both null and "", so a null reason becomes "" before
		// signing. Without this step the sign would include the text "null" and URLEncoder.encode
		// would throw on null.
		if (TextUtils.isEmpty(reanson)) {
			reanson = "";
		}
		map.put("orderId", orderId);
		map.put("session_id", sessionId);
		map.put("reason", reanson);
		String sign = signParam(map);
		String url = Common.IP + URL_ENDEX
				+ "cancle_request_order?orderId=" + orderId + "&reason="
				+ URLEncoder.encode(reanson) + "&session_id=" + sessionId
				+ sign;
		Response res = new Response();
		try {
			String result = Common.Geturl(url);
			if(result == null)
				res = null;
			else{
				JSONObject object = new JSONObject(result);
				res.setResult(object.getString("result"));
				if (object.has("msg"))
					res.setMsg(object.getString("msg"));
			}
		} catch (Exception e) {
		}
		return res;
	}
	/**
	 * Sends a user report with problem type 1 and the given content. The content must be non-null,
	 * since it is URL-encoded.
	 */
	public static Response userReport(String reason, String sessionId) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		String problemType = "1";
		map.put("session_id", sessionId);
		map.put("content", reason);
		// The "1" signed here is the same literal written into the URL below, so changing the
		// problem type means changing both.
		map.put("problem_type", problemType);
		String sign = signParam(map);
		String url = Common.IP + URL_ENDEX
				+ "user_report?content=" + URLEncoder.encode(reason) + "&problem_type=1" + "&session_id=" + sessionId
				+ sign;
		Response res = new Response();
		try {
			String result = Common.Geturl(url);
			if(result ==null)
				res = null;
			else{
				JSONObject object = new JSONObject(result);
				res.setResult(object.getString("result"));
				if (object.has("msg"))
					res.setMsg(object.getString("msg"));
			}
		} catch (Exception e) {
		}
		return res;
	}
	/**
	 * Fetches the balances for a session into an Account: result, optional msg, moneyRest and
	 * moneyRestReward, all read as strings. A missing moneyRest or moneyRestReward throws and
	 * leaves those fields unset.
	 */
	public static Account getAccountInfo(String sessionId) {// 查询账单
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("session_id", sessionId);
		String sign = signParam(map);
		String url = Common.IP + URL_ENDEX + "get_account_info?&session_id="
				+ sessionId + sign;
		Account res = new Account();
		try {
			String result = Common.Geturl(url);
			if (result == null)
				res = null;
			else{
				JSONObject object = new JSONObject(result);
				res.setResult(object.getString("result"));
				if (object.has("msg"))
					res.setMsg(object.getString("msg"));
				res.setMoneyRest(object.getString("moneyRest"));
				res.setMoneyRestReward(object
						.getString("moneyRestReward"));
			}
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Asks the "/uppayapi/" path for a payment order and returns the raw response body without
	 * parsing it. The channel value is signed and sent as the same fixed literal. The result is
	 * null when Geturl returns null, and "" when Geturl throws.
	 */
	public static String getUppayOrder(String money, String sessionId,
			String phoneNumber) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("session_id", sessionId);
		map.put("money", money);
		map.put("telephone", phoneNumber);
		map.put("channel", "uppay_android");
		String sign = signParam(map);
		String url = Common.IP + "/uppayapi/"
				+ "get_uppay_order?channel=uppay_android&session_id="
				+ sessionId + "&money=" + money + "&telephone="+URLEncoder.encode(phoneNumber)+sign;
		String result  ="";
		try {
			result =Common.Geturl(url);
			if(result ==null)
				result = null;
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Lists every order of the session, parsing each entry through setOrder so that missing keys
	 * fall back to defaults instead of aborting. The list is set even when empty; only a missing
	 * orderList or invalid JSON skips it, and that failure is logged.
	 */
	public static MyOrders getAllOrders(String sessionId) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("session_id", sessionId);
		String sign = signParam(map);
		String url = Common.IP + URL_ENDEX + "get_all_orders?&session_id="
				+ sessionId + sign;
		MyOrders res = new MyOrders();
		List<Order> orders = new ArrayList<Order>();
		try {
			String result = Common.Geturl(url);
			if(result == null)
				res = null;
			else{
				JSONObject object = new JSONObject(result);
				res.setResult(object.getString("result"));
				if (object.has("msg"))
					res.setMsg(object.getString("msg"));
				JSONArray orderList = object.getJSONArray("orderList");
				if (orderList != null && orderList.length() > 0) {
					for (int i = 0; i < orderList.length(); i++) {
						JSONObject obj = orderList.getJSONObject(i);
						Order order = new Order();
						order = setOrder(obj, order);
						orders.add(order);
					}
				}
				res.setOrders(orders);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Writes getCarInfo's text into tipText. The request runs on the calling thread before
	 * setText, and a null result is passed to setText unchanged.
	 */
	public static void getNearByCarInfo(final MyLocation location,
			final String sessionId, final TextView tipText, final String carType) {
		tipText.setText(getCarInfo(location, sessionId, carType));
	}

	/**
	 * Same lookup as the TextView overload, but returns the text to the caller.
	 */
	public static String getNearByCarInfo(final MyLocation location,
			final String sessionId,final String carType){
		return getCarInfo(location, sessionId, carType);
	}
	
	/**
	 * Asks for the nearest car around the start coordinates and returns display text. When result
	 * is "1" it builds a sentence from the car label, distance and needTime. Other non-empty
	 * results return the server's msg, no body returns null, and anything else, including any
	 * exception, returns "".
	 */
	public static String getCarInfo(MyLocation location,
			String sessionId,String carType) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		String latidude = String.valueOf(location.getStartLatitude());
		String longitude = String.valueOf(location.getStartLongitude());
		map.put("session_id", sessionId);
		map.put("curLatitude", latidude);
		map.put("curLongitude", longitude);
		map.put("carType", carType);
		String sign = signParam(map);
		String url = Common.IP + URL_ENDEX + "get_nearby_car_info?&session_id="
				+ sessionId + "&curLatitude="+latidude +"&curLongitude="+longitude
				+"&carType="+carType+sign;
		String response = "";
		try {
			String result = Common.Geturl(url);
			if(result ==null)
				response=null;
			else{
				JSONObject object = new JSONObject(result);
				String resultRe = object.getString("result");
				if(!TextUtils.isEmpty(resultRe)){
					if("1".equals(resultRe)){
						JSONObject obj = object.getJSONObject("nearbyInfo");
						if(obj !=null){
							String car = "";
							// carType "2", "0" and "1" each pick their own label; any other code
							// leaves the label empty and the sentence is still built. A null
							// carType throws here, and the catch turns that into "".
							if(carType.equals("2"))
								car = "中级车";
							else if(carType.equals("0"))
								car = "所有车";
							else if(carType.equals("1"))
								car = "经济车";
							// distance and needTime are inserted exactly as the server sent them,
							// so any units come from the server text.
							response= "距离此地最近的" +car+ obj.getString("distance") + ",大约" + obj.getString("needTime")+"到达";
						}
					}else{
						if(object.has("msg"))
							response =  object.getString("msg");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	/**
	 * Fetches the position of the car selected by driverId, like getCarsPosition but without
	 * reading car_type, so each Car here carries only an id and coordinates.
	 */
	public static Cars getPoindCar(String driverId, String sessionId) {
		Cars carsResult = new Cars();
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("driverId", driverId);
		map.put("session_id", sessionId);
		String sign = signParam(map);
		String url = Common.IP + URL_ENDEX + "get_select_car_position?driverId="
				+ driverId + "&session_id=" + sessionId +sign;
		try {
			String result = Common.Geturl(url);
			if(result == null)
				carsResult = null;
			else{
				JSONObject object = new JSONObject(result);
				carsResult.setResult(object.getString("result"));
				if (object.has("msg"))
					carsResult.setMsg(object.getString("msg"));
				List<Car> cars = new ArrayList<Car>();;
				JSONArray carArray = object.getJSONArray("carList");
				if (carArray != null && carArray.length() > 0) {
					for (int i = 0; i < carArray.length(); i++) {
						JSONObject obj = carArray.getJSONObject(i);
						Car car = new Car();
						car.setId(obj.getString("driver_id"));
						car.setLatitude(obj.getDouble("latitude"));
						car.setLontitude(obj.getDouble("longitude"));
						cars.add(car);
					}
				}
				carsResult.setCarss(cars);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return carsResult;
	}
	
	/**
	 * Fetches one driver's current position into a Car: result, optional msg, isValid and the
	 * coordinates, all read from the top level of the reply. A missing key throws, is logged, and
	 * leaves the remaining fields unset.
	 */
	public static Car getCurrentCarPosition(String driverId, String sessionId) {//给我的车定位
		Car car = new Car();
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("driverId", driverId);
		map.put("session_id", sessionId);
		String sign = signParam(map);
		String url = Common.IP + URL_ENDEX + "get_driver_position?driverId="
				+ driverId + "&session_id=" + sessionId+ sign;
		try {
			String result = Common.Geturl(url);
			if (result == null)
				car = null;
			else{
				JSONObject object = new JSONObject(result);
				car.setResult(object.getString("result"));
				if (object.has("msg"))
					car.setMsg(object.getString("msg"));
				car.setValid(object.getBoolean("isValid"));
				car.setLatitude(object.getDouble("latitude"));
				car.setLontitude(object.getDouble("longitude"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return car;
	}
	
	/**
	 * Extends an order's wait by a fixed 10 minutes and returns the reply's result string. It
	 * returns null when no body arrives and "" when parsing fails.
	 */
	public static String addTenMinutes(String orderId, String sessionId) {
		String resultRe ="";
		String addValue = "10";
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("orderId", orderId);
		map.put("session_id", sessionId);
		map.put("addMinutes", addValue);
		String sign = signParam(map);
		String url = Common.IP + URL_ENDEX + "order_wait_more?orderId="
				+ orderId + "&addMinutes="+addValue +"&session_id="+
				sessionId+ sign;
		try {
			String result = Common.Geturl(url);
			if (result == null) {
				resultRe = null;
			} else {
				JSONObject object = new JSONObject(result);
				resultRe = object.getString("result");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultRe;
	}

	/**
	 * Rates an order and returns a Response with result and optional msg. The float is turned into
	 * text once and that same string is both signed and sent; for example, 4.5f gives "4.5" and 5f
	 * gives "5.0".
	 */
	public static Response orderRate(String orderId, String sessionId,
			float rate) {// 订单评分
		String r = String.valueOf(rate);
		Response res = new Response();
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("orderId", orderId);
		map.put("session_id", sessionId);
		map.put("rate", r);
		String sign = signParam(map);
		String url = Common.IP + URL_ENDEX + "order_rate?orderId="
				+ orderId + "&rate=" + r +"&session_id="+
				sessionId+ sign;
		try {
			String result = Common.Geturl(url);
			if (result == null) {
				res = null;
			} else {
				JSONObject object = new JSONObject(result);
					res.setResult(object.getString("result"));
					if (object.has("msg"))
						res.setMsg(object.getString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Loads startup settings for a session and copies them into the given PreferenceUtil. It
	 * returns a MyOrders carrying result, msg and any orders listed under resultContent. Settings
	 * are written one at a time, so a missing key throws partway through: values stored before it
	 * are kept, and the rest are skipped, including the orders and needPayInfo.
	 */
	public static MyOrders getBaseInfo(String sessionId, PreferenceUtil util) {//获取基本信息.各种权值
		MyOrders res = new MyOrders();
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("session_id", sessionId);
		String sign = signParam(map);
		String url = Common.IP + URL_ENDEX + "get_init_info?session_id="
				+ sessionId+ sign;
		try {
			String result = Common.Geturl(url);
			if (result == null) {
				res = null;
			} else {
				JSONObject obj = new JSONObject(result);
				
				res.setResult(obj.getString("result"));
				if (obj.has("msg"))
					res.setMsg(obj.getString("msg"));
				
				JSONObject object = obj.getJSONObject("resultContent");
				if (object!=null) {
					util.putString("priceInfoDetail", object.getString("priceInfoDetail"));
					util.putString("weiboContent", object.getString("weiboContent"));
					util.putString("weiboVersion", object.getString("weiboVersion"));
					util.putString("isForceUpdate", object.getString("isForceUpdate"));
					util.putString("forceUpdateContent", object.getString("forceUpdateContent"));
					util.putString("taxiStartPrice",object.getString("taxiStartPrice"));
					util.putString("taxiKilometerPrice",object.getString("taxiKilometerPrice"));
					util.putString("duducarStartPrice", object.getString("duducarStartPrice"));
					util.putString("duducarKilometerPrice",object.getString("duducarKilometerPrice"));
					// preOrderMsg is stored under a different preference key, order_receiver_data,
					// so code reading it back must use that name.
					util.putString("order_receiver_data", object.getString("preOrderMsg"));
					util.putString("orderPrice", object.getString("orderPrice"));
					util.putString("taxiMinutePrice", object.getString("taxiMinutePrice"));
					util.putString("taxiSeeoffPrice", object.getString("taxiSeeoffPrice"));
					util.putString("taxiGetAirPlanePrice",object.getString("taxiGetAirPlanePrice"));
					util.putString("duducarMinutePrice", object.getString("duducarMinutePrice"));
					util.putString("duducarSeeoffPrice", object.getString("duducarSeeoffPrice"));
					util.putString("duducarGetAirPlanePrice", object.getString("duducarGetAirPlanePrice"));
					util.putString("moreThan15Title", object.getString("moreThan15Title"));
					util.putString("moreThan15KiloPrice", object.getString("moreThan15KiloPrice"));
					util.putString("later11PriceTitle", object.getString("later11PriceTitle"));
					util.putString("later11Price", object.getString("later11Price"));
					util.putString("carsDesc", object.getString("carsDesc"));
					util.putString("cancleDesc", object.getString("cancleDesc"));
					// This is the only value read with getBoolean; a value that can't be read as a
					// boolean throws and skips everything after it.
					util.putBoolean("isAndroidForceUpdate",  object.getBoolean("isAndroidForceUpdate"));
					util.putString("androidUpdateContent", object.getString("androidUpdateContent"));
					util.putString("androidUpdateUrl", object.getString("androidUpdateUrl"));
					util.putString("androidCurVersion", object.getString("androidCurVersion"));
					
					JSONArray orderArray = object.getJSONArray("orderList");
					// Orders are attached only when the array has entries. Each entry goes through
					// setOrder, so entries with missing keys still produce Orders filled with
					// defaults.
					if (orderArray != null && orderArray.length() > 0) {
						List<Order> orders = new ArrayList<Order>();
						for (int i = 0; i < orderArray.length(); i++) {
							JSONObject oo = orderArray.getJSONObject(i);
							Order order = new Order();
							order = setOrder(oo, order);
							orders.add(order);
						}
						res.setOrders(orders);
					}
				}
				// needPayInfo is required: getJSONObject throws when it is absent, so its four
				// payment texts are stored only when the reply includes it.
				JSONObject object1 = obj.getJSONObject("needPayInfo");
				if (object!=null) {
					util.putString("chargeTitle", object1.getString("chargeTitle"));
					util.putString("leastCharge", object1.getString("leastCharge"));
					util.putString("recommandTitle", object1.getString("recommandTitle"));
					util.putString("recommandInfo", object1.getString("recommandInfo"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Loads an order's details: an optional latest_order list, the required order_info parsed into
	 * the main Order, an optional message_info list, need_money defaulting to 0, and an optional
	 * sub_order_list. Because order_info is read with getJSONObject, a reply without it throws
	 * there and skips the messages, need_money and sub-orders.
	 */
	public static MyOrders getOrderMsgDetail(String orderId,
			String sessionId) {
		TreeMap<String, String> map = new TreeMap<String, String>();
		map.put("orderId", orderId);
		map.put("session_id", sessionId);
		String sign = signParam(map);
		String url = Common.IP + URL_ENDEX + "get_order_msg_detail?orderId="
				+ orderId + "&session_id=" + sessionId +sign;
		MyOrders res = new MyOrders();
		List<Order> orders = new ArrayList<Order>();
		try {
			String result = Common.Geturl(url);
			if(result ==null)
				res = null;
			else{
				JSONObject object = new JSONObject(result);
				res.setResult(object.getString("result"));
				if(object.has("msg"))
					res.setMsg(object.getString("msg"));
				if (object.has("latest_order")) {
					JSONArray orderArray = object.getJSONArray("latest_order");
					if (orderArray != null && orderArray.length() > 0) {
						for (int i = 0; i < orderArray.length(); i++) {
							JSONObject obj = orderArray.getJSONObject(i);
							Order order = new Order();
							order = setOrder(obj, order);
							orders.add(order);
						}
						res.setOrders(orders);
					}
				}
				Order ord = new Order();
				ord = setOrder(object.getJSONObject("order_info"), ord);
				res.setOrder(ord);
				if(object.has("message_info")){
					JSONArray messageInfos= object.getJSONArray("message_info");
					List<LatestMessage> mes = new ArrayList<LatestMessage>();
					if(messageInfos !=null&&messageInfos.length()>0){
						for(int k =0;k < messageInfos.length();k++){
							JSONObject oo = messageInfos.getJSONObject(k);
							LatestMessage mess = new LatestMessage();
							mess.setType(oo.getInt("message_type"));
							mess.setContent(oo.getString("content"));
							mess.setTime(oo.getString("create_time"));
							// button_title may be absent, which gives "" instead of aborting the
							// message list; message_type, content and create_time are required.
							mess.setButtonTitle(getNotNullString(oo,"button_title"));
							mes.add(mess);
						}
						res.setLatestMessage(mes);
					}
				}
				// A missing or non-numeric need_money gives 0.
				res.setNeedMoney(getNotNullDouble(object,"need_money"));
				if(object.has("sub_order_list")){
					JSONArray subOrdersObject= object.getJSONArray("sub_order_list");
					List<Order> subOrders = new ArrayList<Order>();
					if(subOrdersObject !=null && subOrdersObject.length()>0){
						for(int i = 0 ;i<subOrdersObject.length();i++){
							JSONObject oo = subOrdersObject.getJSONObject(i);
							Order order = new Order();
							order = setOrder(oo, order);
							subOrders.add(order);
						}
						res.setSubOrders(subOrders);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * Returns the string under key, or "" when obj is null, the key is absent, or the value can't
	 * be read as a string. The JSON error is logged rather than thrown.
	 */
	public static String getNotNullString(JSONObject obj,String key){
		String value = "";
		try {
			if(obj !=null && obj.has(key)){
				value = obj.getString(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			value = "";
		}
		return value;
	}
	/**
	 * Returns the int under key, or 0 for a null obj, an absent key, or a value getInt rejects. A
	 * 0 result therefore can't be told apart from a real 0.
	 */
	public static int getNotNullInt(JSONObject obj,String key){
		int value = 0;
		try {
			if(obj !=null && obj.has(key)){
				value = obj.getInt(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			value = 0;
		}
		return value;
	}
	/**
	 * Same rule as getNotNullInt, applied to doubles, with 0 as the default.
	 */
	public static double getNotNullDouble(JSONObject obj,String key){
		double value = 0;
		try {
			if(obj !=null && obj.has(key)){
				value = obj.getDouble(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			value = 0;
		}
		return value;
	}
	/**
	 * Fills the given Order in place from one order JSON object and returns the same instance.
	 * Each field goes through the getNotNull helpers, so absent keys become "", 0 or 0.0 instead
	 * of aborting. obj must be non-null: the helpers accept null, but obj.has below would throw a
	 * NullPointerException, which the JSONException catch does not handle.
	 */
	public static Order setOrder(JSONObject obj,Order order){
		try {
			order.setId( getNotNullString(obj,"orderId"));
			order.setIsNow(getNotNullString(obj,"isNow"));
			order.setIsSelf(getNotNullString(obj,"isSelf"));
			order.setStartPlace(getNotNullString(obj,"startPlace"));
			order.setTelephone(getNotNullString(obj,"telephone"));
			order.setUserName(getNotNullString(obj,"userName"));
			order.setState(getNotNullInt(obj,"state"));
			order.setCreateOrderTime(getNotNullString(obj,"orderTime"));
			order.setEndPlace(getNotNullString(obj,"endPlace"));
			order.setMoneyConsumTotal(getNotNullDouble(obj,"moneyConsumTotal"));
			order.setMoneyRewardConsumTotal(getNotNullDouble(obj,"rewardMoneyConsumTotal"));
			
			order.setStartMoney(getNotNullDouble(obj,"startMoney"));
			order.setOrderBaseMoney(getNotNullDouble(obj,"orderBaseMoney"));
			order.setDriverMoney(getNotNullDouble(obj,"driverMoney"));
			order.setDriveMoney(getNotNullDouble(obj,"driveMoney"));
			order.setOtherMoney(getNotNullDouble(obj,"otherMoney"));
			order.setRestMoney(getNotNullDouble(obj,"restMoney"));
			order.setAppraise(getNotNullString(obj,"starRate"));
			order.setOrderType(getNotNullInt(obj, "orderType"));
			// Only the number of split entries is kept, as the sub-order count; an absent or empty
			// array leaves the count untouched. If splitOrderInfos is not an array, getJSONArray
			// throws, and the cancel time, driver and car are never set.
			if(obj.has("splitOrderInfos")){
				JSONArray splitOrderArray = obj.getJSONArray("splitOrderInfos");
				if(splitOrderArray !=null && splitOrderArray.length()>0){
					order.setSubOrders(splitOrderArray.length());
				}
			}
			
			order.setCacleTime(getNotNullString(obj,"cancelTime"));
			
			// Driver and Car are new objects built from the order's flat keys whenever parsing
			// gets this far, so such an Order has both even when the reply lacks driver or car
			// data.
			Driver driver = new Driver();
			driver.setName(getNotNullString(obj,"driverName"));
			driver.setId(getNotNullString(obj,"driverId"));
			driver.setPhone(getNotNullString(obj,"driverPhone"));
			driver.setLatitude(getNotNullDouble(obj,"driverLatitude"));
			driver.setLongitude(getNotNullDouble(obj,"driverLongitude"));
			driver.setDriverSuccRate(getNotNullString(obj,"driverSuccRate"));
			order.setDriver(driver);
			Car car = new Car();
			car.setColor(getNotNullString(obj,"carColor"));
			car.setType(getNotNullString(obj,"carType"));
			car.setSeateCount(getNotNullString(obj,"carSeatCount"));
			car.setNumber(getNotNullString(obj,"carNumber"));
			car.setBrand(getNotNullString(obj,"carBrand"));
			order.setCar(car);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return order;
	}
	
}
