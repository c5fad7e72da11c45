/*
 * Robolectric tests for booking a car against the shared server. They cover BookCarActivity opened
 * from the main page's menu, its date and time rules, ReceiverCustomerActivity placing orders for
 * another person, and BlowActivity reacting to the microphone level. fromMenu drives
 * SelectLoctionActivity to a known point and keeps it in the static main, so bookCar can use the
 * main page again after BookCarActivity is destroyed. book walks the confirm, date and time
 * dialogs in order, and assertNext checks the MyLocation and tag extras each next screen receives.
 * The Geo shadow makes every geocoded address depend only on the point asked and on Geo.city.
 */
package com.rallevel.car.activity;

import static com.rallevel.car.Backend.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import backend.DuduServer;

import com.rallevel.car.Backend;
import com.rallevel.car.entity.MyLocation;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.view.CurrentLocationOverlay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * With the Geo shadow installed for the whole class, every Geocoder the app creates returns the
 * one address built below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingTest.Geo.class)
public class BookingTest {
	DuduServer server;
	/**
	 * Set by fromMenu and read by bookCar after its BookCarActivity is gone. It is static and
	 * never cleared, so it holds the last main page opened.
	 */
	static SelectLoctionActivity main;

	@Before
	public void setUp() {
		server = Backend.signedIn();
	}

	/** BookCarActivity makes a Geocoder per lookup, out of a test's reach: this shadow names the point asked (the main page reads 东城区东长安街). */
	@Implements(Geocoder.class)
	public static class Geo {
		/**
		 * Static, so a test that sets it must set it back to null. bookCar's asserts show the
		 * address text starts with this locality when set, and with the admin area when null.
		 */
		static String city;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.CHINA);
			a.setLocality(city);
			a.setAdminArea("北京");
			a.setSubLocality("东城区");
			a.setFeatureName(lat + "," + lng);
			a.setThoroughfare("东长安街");
			return List.of(a);
		}
	}

	/**
	 * The point the main page is fixed to in fromMenu. carType is passed through unchanged;
	 * bookTaxi uses "1", which no main-page tab gives.
	 */
	static MyLocation place(String carType) {
		MyLocation lo = new MyLocation();
		lo.setStartLatitude(39.9087);
		lo.setStartLongitude(116.3975);
		lo.setStartAddressName("北京市东城区东长安街");
		lo.setCarType(carType);
		return lo;
	}

	/** The main page located at the place, its pick-up line geocoded and the dudu tab chosen, then the menu item: the screen it opens. */
	static Intent fromMenu(int item) {
		// Also assigned to a local because the lambdas below need an effectively final variable.
		SelectLoctionActivity m = main = open(SelectLoctionActivity.class, null);
		// Waits until the page has loaded at least one car before simulating the fix.
		Backend.until(() -> !m.allCars.isEmpty());
		// 39.9087, 116.3975 becomes 39908700 and 116397500 in E6, the map centre bookCar expects.
		fix(m, 39.9087, 116.3975);
		// The pick-up line is filled from the Geo shadow's answer, so a non-empty text means the
		// lookup has finished.
		Backend.until(() -> Backend.text(m, R.id.get_on_location).length() > 0);
		// The right tab gives car type "2", which assertNext requires of every booking screen.
		m.findViewById(R.id.tab_right).performClick();
		// The tests show item 7 opens BookCarActivity with tag "A", item 8 leads on to
		// ReceiverCustomerActivity, and item 9 opens BlowActivity.
		shadowOf(m).clickMenuItem(item);
		// Returns null if the menu item started nothing; reading it consumes the intent.
		return shadowOf(m).getNextStartedActivity();
	}

	static Intent useNow(BookCarActivity a) {
		a.findViewById(R.id.immediately_use_car).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * The main looper is idled so that location callbacks posted by the simulated fix run before
	 * the caller asserts.
	 */
	static void fix(Context c, double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The cast fails for a dialog that is not an AlertDialog; the idle runs whatever the button
	 * posted.
	 */
	static void click(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Picks a day (from today) and a time in the book dialogs; returns the screen opened, if any. */
	static Intent book(Activity a, int days, int hour, int minute, boolean taxi) {
		// For a taxi, book_car first shows a confirm dialog, which must be accepted before the
		// date picker appears.
		a.findViewById(R.id.book_car).performClick();
		if (taxi)
			click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Counted from the current clock; Calendar.add rolls over month ends, e.g. Jan 31 plus 1
		// gives Feb 1.
		Calendar c = cal(days);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		click(d, DialogInterface.BUTTON_POSITIVE);
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(hour, minute);
		click(t, DialogInterface.BUTTON_POSITIVE);
		// null when the app rejects the chosen time; it shows a toast instead.
		return shadowOf(a).getNextStartedActivity();
	}

	static Calendar cal(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c;
	}

	static String day(int days) {
		// Locale.US keeps the digits ASCII whatever the default locale is, so the result matches
		// the date prefix of the "time" extra.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal(days).getTime());
	}

	/**
	 * Every booking screen gets the MyLocation at the place with car type "2". Only
	 * ConfirmOrderActivity also gets tag "1"; any other screen gets no tag.
	 */
	static void assertNext(Intent i, Class<?> c) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		MyLocation lo = (MyLocation) i.getSerializableExtra("data");
		assertEquals(39.9087, lo.getStartLatitude(), 0);
		assertEquals("2", lo.getCarType());
		assertEquals(c == ConfirmOrderActivity.class ? "1" : null, i.getStringExtra("tag"));
	}

	/** The main page's "预约用车" opens it at the map centre; my-position overlay, my-location writes the geocoded address, use now and book go on. */
	@Test
	public void bookCar() {
		Intent in = fromMenu(7);
		assertEquals("A", in.getStringExtra("tag"));
		// The controller is kept so the test can destroy this screen before returning to the main
		// page.
		ActivityController<BookCarActivity> c = Robolectric.buildActivity(BookCarActivity.class, in).setup();
		BookCarActivity a = c.get();
		TextView address = a.findViewById(R.id.current_location);
		assertEquals("东城区东长安街", address.getText().toString());
		assertEquals(39908700, a.mMapView.getMapCenter().getLatitudeE6());
		assertEquals(116397500, a.mMapView.getMapCenter().getLongitudeE6());
		// A fix alone adds the my-position overlay but does not move the map; the centre is still
		// checked unchanged just after.
		fix(a, 39.92, 116.41);
		assertTrue(a.mMapView.getOverlays().contains(a.clOverlay));
		assertTrue(a.clOverlay instanceof CurrentLocationOverlay);
		assertEquals(39908700, a.mMapView.getMapCenter().getLatitudeE6());
		Geo.city = "北京市";
		// Recentres on the last fix and geocodes it: 39.92 gives centre 39920000 and the address
		// "北京市东城区39.92,116.41".
		a.findViewById(R.id.my_location).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(39920000, a.mMapView.getMapCenter().getLatitudeE6());
		assertEquals("北京市东城区39.92,116.41", address.getText().toString());
		// Reset so that later lookups use the admin area again.
		Geo.city = null;
		fix(a, 39.93, 116.42);
		a.findViewById(R.id.my_location).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("北京东城区39.93,116.42", address.getText().toString());
		Intent now = useNow(a);
		assertNext(now, ConfirmOrderActivity.class);
		assertEquals("北京东城区39.93,116.42", now.getCharSequenceExtra("addressName").toString());
		// Using the car now carries no time extra.
		assertNull(now.getStringExtra("time"));
		// Tomorrow at 9:05 gives "yyyy-MM-dd 09:05", the minute padded to two digits.
		Intent later = book(a, 1, 9, 5, false);
		assertNext(later, ConfirmOrderActivity.class);
		assertEquals(day(1) + " 09:05", later.getStringExtra("time"));
		// Destroys BookCarActivity; the static main page's location icon must still work
		// afterwards.
		c.pause().stop().destroy();// back on the main page, its map manager still serves
		main.findViewById(R.id.my_up_location_icon).performClick();
		assertEquals("定位中...", Backend.text(main, R.id.get_on_location));
	}

	/** Rules: hours 23 and 0-7 toast the night notice, past or beyond 48 hours toasts, 8:00 tomorrow goes on; "帮人叫车" (tag "B") picks up another person. */
	@Test
	public void bookTimes() {
		BookCarActivity a = open(BookCarActivity.class, fromMenu(8));
		// 7:59 and 23:59 sit at both edges of the night window and are both rejected.
		for (int hour : new int[] { 7, 23 }) {
			ShadowToast.reset();
			assertNull(book(a, 1, hour, 59, false));
			assertEquals("23点-7点之间暂时不接受预定", ShadowToast.getTextOfLatestToast());
		}
		// -1 is a day in the past and 3 is beyond the 48-hour limit; both are refused with the
		// same toast.
		for (int days : new int[] { -1, 3 }) {
			ShadowToast.reset();
			assertNull(book(a, days, 12, 0, false));
			assertEquals("不能预约2天后或当前时间之前的车", ShadowToast.getTextOfLatestToast());
		}
		// 8:00 tomorrow is accepted. Menu item 8 sends the booking on to ReceiverCustomerActivity
		// instead of ConfirmOrderActivity.
		Intent i = book(a, 1, 8, 0, false);
		assertNext(i, ReceiverCustomerActivity.class);
		assertEquals(day(1) + " 08:00", i.getStringExtra("time"));
		assertNext(useNow(a), ReceiverCustomerActivity.class);
	}

	/** A taxi (a class no main-page tab gives) must switch to dudu before booking; declining opens no date picker. */
	@Test
	public void bookTaxi() {
		BookCarActivity a = open(BookCarActivity.class, new Intent(RuntimeEnvironment.getApplication(), BookCarActivity.class).putExtra("data", place("1")).putExtra("tag", "A"));
		a.findViewById(R.id.book_car).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("出租车暂不支持预订用车，你是否要选择预订嘟嘟车？", shadowOf((AlertDialog) ask).getMessage().toString());
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(ask, ShadowDialog.getLatestDialog());
		assertNext(book(a, 1, 10, 0, true), ConfirmOrderActivity.class);
	}

	/** "帮人叫车", then use now or a booked time: the order is placed for the typed phone at the place, and the waiting screen opens with its id. */
	@Test
	public void receiverCustomer() {
		// The server is shared by every test in the class loader, so the finally block cancels
		// each order placed here.
		List<String> placed = new ArrayList<String>();
		try {
			BookCarActivity b = open(BookCarActivity.class, fromMenu(8));
			// Both intents are built before the loop starts, from the same BookCarActivity: use
			// now first, then tomorrow at 9:00.
			for (Intent next : new Intent[] { useNow(b), book(b, 1, 9, 0, false) }) {
				String time = next.getStringExtra("time");
				ReceiverCustomerActivity a = open(ReceiverCustomerActivity.class, next);
				assertEquals(time == null ? "马上用车" : time, ((TextView) a.findViewById(R.id.start_time_text)).getText().toString());
				((EditText) a.findViewById(R.id.customer_name)).setText("张三");
				((EditText) a.findViewById(R.id.customer_phone)).setText("13912345678");
				a.findViewById(R.id.commit_order).performClick();
				// peek leaves the intent in place, so the next line can still read it.
				Backend.until(() -> shadowOf(a).peekNextStartedActivity() != null);
				Intent i = shadowOf(a).getNextStartedActivity();
				assertEquals(CreateOrderSucceedActivity.class.getName(), i.getComponent().getClassName());
				String id = i.getStringExtra("data");
				placed.add(id);
				// Reads the order as the server stored it, not as the screen shows it.
				Map<String, Object> o = server.order(id);
				assertEquals("13912345678", o.get("telephone"));
				assertEquals("东城区东长安街", o.get("startPlace"));
				assertEquals("39.9087", o.get("_latitude"));
				// Use now is stored as orderType 1 with leave time "0"; a booked time is stored as
				// orderType 0 with the picked time.
				assertEquals(time == null ? 1 : 0, o.get("orderType"));
				assertEquals(time == null ? "0" : time, o.get("_leaveTime"));
				assertTrue(a.isFinishing());
			}
		} finally {
			for (String id : placed)
				CarNetUtil.cancleOrder(id, "", "S1001");
		}
	}

	/** A blank name or phone toasts and places nothing. */
	@Test
	public void receiverBlank() {
		// Chains menu item 8 and use now, so the screen opens without a time.
		ReceiverCustomerActivity a = open(ReceiverCustomerActivity.class, useNow(open(BookCarActivity.class, fromMenu(8))));
		a.findViewById(R.id.commit_order).performClick();
		assertEquals(a.getString(R.string.please_input_name), ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.customer_name)).setText("张三");
		((EditText) a.findViewById(R.id.customer_phone)).setText(" ");
		a.findViewById(R.id.commit_order).performClick();
		assertEquals(a.getString(R.string.please_input_phone), ShadowToast.getTextOfLatestToast());
		// Idles first so that anything the blank submits posted has run; then no screen may have
		// started and no dialog been shown.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** The main page's "吹一吹叫车"; a quiet sound does nothing, a loud one opens order confirmation at the map centre; a tap leaves. */
	@Test
	public void blow() {
		// Level 5000 is too quiet and 6000 loud enough, so the app's threshold lies between them.
		// reads counts the buffers the app has taken.
		AtomicInteger level = new AtomicInteger(5000), reads = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] b, int off, int n, boolean blocking) {
				// Fills the requested span with one constant sample and reports a full read of n.
				Arrays.fill(b, off, off + n, (short) level.get());
				reads.incrementAndGet();
				return n;
			}
		});
		Intent in = fromMenu(9);
		ActivityController<BlowActivity> c = Robolectric.buildActivity(BlowActivity.class, in).setup(), t = null;
		try {
			BlowActivity a = c.get();
			// Four or more reads at level 5000 must pass with nothing started.
			Backend.until(() -> reads.get() > 3);
			ShadowLooper.idleMainLooper();
			assertNull(shadowOf(a).getNextStartedActivity());
			// A full pause-to-resume cycle; the loud level is set only after it, so a start proves
			// listening resumed.
			c.pause().stop().restart().start().resume();// left briefly and back: it listens again
			level.set(6000);
			Backend.until(() -> shadowOf(a).peekNextStartedActivity() != null);
			Intent i = shadowOf(a).getNextStartedActivity();
			assertNext(i, ConfirmOrderActivity.class);
			MyLocation lo = (MyLocation) i.getSerializableExtra("data");
			assertEquals(116.3975, lo.getStartLongitude(), 1E-9);
			assertEquals("东城区东长安街", lo.getStartAddressName());
			assertEquals("东城区东长安街", i.getStringExtra("addressName"));
			assertTrue(a.isFinishing());
			// Silence for the second screen, so any finish there comes from the tap, not from
			// sound.
			level.set(0);
			t = Robolectric.buildActivity(BlowActivity.class, in).setup();
			t.get().findViewById(R.id.blow_layout).performClick();
			assertTrue(t.get().isFinishing());
			assertNull(shadowOf(t.get()).getNextStartedActivity());
		} finally {
			// Stops both screens and removes the source, so later tests get the default
			// AudioRecord behaviour.
			c.pause().stop();
			if (t != null)
				t.pause().stop();
			ShadowAudioRecord.clearSource();
		}
	}
}
