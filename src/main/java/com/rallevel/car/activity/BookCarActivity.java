/*
 * Lets the user fix a pickup point on a map and then either order a car now or book one for later,
 * passing the choice to the next screen. Intent extras from the previous screen fill in the
 * address and the map center. The my-location button turns on one recentering and
 * reverse-geocoding pass in the location listener. Booking goes through an optional taxi prompt,
 * then a date picker, then a time picker. Their listeners build the shared time string step by
 * step before it is range-checked and sent on.
 */
package com.rallevel.car.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;
import com.rallevel.car.entity.MyLocation;
import com.rallevel.car.view.CurrentLocationOverlay;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BookCarActivity extends MapActivity {
	private ImageView myLocation;
	private Button immediatelyUseCar, bookCar;
	private Calendar calendar;
	private int mDay, mMonth, mYear, mHour, mMinute;
	/**
	 * Holds the booking time as yyyy-MM-dd HH:mm and is built in two steps: the date listener
	 * clears it and writes the date, then the time listener appends the time.
	 */
	private StringBuilder time;
	/** 预约 */
	private static final int SHOW_DATAPICK = 0;
	/**
	 * Id passed to showDialog; onCreateDialog builds the date picker for it, and that picker's
	 * listener then opens TIME_DIALOG_ID.
	 */
	private static final int DATE_DIALOG_ID = 1;
	private static final int SHOW_TIMEPICK = 2;
	private static final int TIME_DIALOG_ID = 3;
	/**
	 * 定位
	 */
	private String TAG = "SelectLoctionActivity";
	private MKLocationManager locationManager = null;
	DuduCarApplactin app = null;
	MapController mMapController;
	MapView mMapView;
	CurrentLocationOverlay clOverlay;

	private TextView currentLoction;
	/** 上个页面传回的数据 */
	MyLocation lo;
	/** 返回、标题 */
	Button back;
	private TextView titleText;
	private static final float mLocationUpdateMinDistance = 0;
	private static final long mLocationUpdateMinTime = 0;
	/**
	 * Set by the my-location button and cleared after the next fix, so only that fix moves the map
	 * and updates the address text; other fixes just move the blue marker.
	 */
	boolean isLocation;
	/**
	 * Read from the "tag" extra; "A" sends both the order-now and the booking path to
	 * ConfirmOrderActivity, and any other value sends them to ReceiverCustomerActivity.
	 */
	String pageTag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_car);

		app = (DuduCarApplactin) this.getApplication();
		// The map manager is kept on the application object and shared across screens. It is
		// created and initialized only when still null, while every onCreate starts it and hands
		// it to initMapActivity before the map view is looked up.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(this.getApplication());
			app.mBMapMan.init(
					this.getString(R.string.api_key),
					new DuduCarApplactin.MyGeneralListener());
		}
		app.mBMapMan.start();
		super.initMapActivity(app.mBMapMan);

		locationManager = app.mBMapMan.getLocationManager();
		mMapView = (MapView) findViewById(R.id.book_car_mapView);

		back = (Button) findViewById(R.id.main_left_button);
		back.setBackgroundResource(R.drawable.btns_09);

		titleText = (TextView) findViewById(R.id.main_title);
		titleText.setText("预订");

		currentLoction = (TextView) findViewById(R.id.current_location);

		myLocation = (ImageView) findViewById(R.id.my_location);
		immediatelyUseCar = (Button) findViewById(R.id.immediately_use_car);
		bookCar = (Button) findViewById(R.id.book_car);

		mMapController = mMapView.getController();
		mMapView.setBuiltInZoomControls(true);
		mMapView.setFocusable(true);
		mMapView.setClickable(false);
		/** 日历 */
		calendar = Calendar.getInstance();
		time = new StringBuilder();
		/** 上个页面传过来的数据 */
		Intent in = getIntent();
		lo = (MyLocation) in.getSerializableExtra("data");
		pageTag = in.getStringExtra("tag");
		// Coordinates are stored in microdegrees, so a latitude of 39.9 becomes 39900000; the
		// center, zoom 14 and the fixed man marker are set only when a location was passed in.
		if (lo != null) {
			currentLoction.setText(lo.getStartAddressName());
			gpon = new GeoPoint((int) (lo.getStartLatitude() * 1E6),
					(int) (lo.getStartLongitude() * 1E6));
			mMapController.setCenter(gpon);
			mMapController.setZoom(14);
			mMapView.getOverlays().add(new CurretOverLay(gpon));
		}
		setUiClick();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (locationManager != null) {
			// Stops fixes and the shared manager while the screen is hidden; onResume starts the
			// manager again and re-registers the listener.
			locationManager.removeUpdates(locationListener);
		}
		if (app.mBMapMan != null) {
			app.mBMapMan.stop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (app.mBMapMan != null) {
			app.mBMapMan.start();
		}
		app.toMyLocation(locationListener);
	}

	GeoPoint gpon;
	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				double lat = location.getLatitude();
				double lng = location.getLongitude();
				// Same microdegree scaling as in onCreate, e.g. a longitude of 116.4 becomes
				// 116400000.
				GeoPoint geoPoint = new GeoPoint((int) (lat * 1000000),
						(int) (lng * 1000000));
				if (isLocation) {
					mMapController.animateTo(geoPoint);
					mMapController.setCenter(geoPoint);
				}
				// The previous blue marker is removed before a new one is added, so at most one
				// current-position marker is on the map.
				if (clOverlay != null && mMapView != null
						&& mMapView.getOverlays().contains(clOverlay)) {
					mMapView.getOverlays().remove(clOverlay);
				}
				Bitmap locationIcon = BitmapFactory.decodeResource(getResources(),
						R.drawable.location_blue01);
				System.out.println("lat==>" + lat);
				System.out.println("lng==>" + lng);
				// This overlay takes longitude before latitude, the reverse of the GeoPoint order
				// above.
				clOverlay = new CurrentLocationOverlay(locationIcon, lng, lat, null);
				mMapView.getOverlays().add(clOverlay);
				if (isLocation) {
					parseAddressName(geoPoint);
				}
				isLocation = false;
			}
		}
	};

	/**
	 * 根据经纬度得到地址
	 */
	public void parseAddressName(GeoPoint geo) {
		// Geocoder failures, such as the service being unavailable, are caught and only printed,
		// which leaves the previous address text in place.
		try {
			if (geo.toString() != "") {
				Geocoder mGeocoder01 = new Geocoder(this);
				int latitude = geo.getLatitudeE6();
				double lat = latitude / 1E6;
				int longitude = geo.getLongitudeE6();
				double lng = longitude / 1E6;
				// Asks for up to three addresses for the point and uses only the first. The text
				// joins city, district and feature name, and falls back to the admin area when the
				// locality is missing or empty.
				List<Address> lstAddress = mGeocoder01.getFromLocation(lat, lng,
						3);
				if (lstAddress.size() != 0) {
					Address adsLocation = lstAddress.get(0);
					String city = adsLocation.getLocality();
					String name = null;
					if (city != null && city.length() > 0) {
						name = city + adsLocation.getSubLocality()
								+ adsLocation.getFeatureName();
					} else {
						name = adsLocation.getAdminArea()
								+ adsLocation.getSubLocality()
								+ adsLocation.getFeatureName();
					}
					currentLoction.setText(name);
				} else {
					Log.i(TAG, "Address GeoPoint NOT Found.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setUiClick() {
		myLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Arms the one-shot recentering in locationListener before asking for a fix.
				isLocation = true;
				app.toMyLocation(locationListener);
			}
		});
		immediatelyUseCar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Order-now path: it passes no "time" extra, only the location data and the
				// address text shown on screen.
				Intent intent = new Intent();
				if(pageTag.equals("A")){
					intent.setClass(BookCarActivity.this,ConfirmOrderActivity.class);
					intent.putExtra("tag", "1");
				}else{
					intent.setClass(BookCarActivity.this,ReceiverCustomerActivity.class);
				}
				intent.putExtra("data", lo);
				intent.putExtra("addressName", currentLoction.getText());
				startActivity(intent);
			}
		});
		bookCar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Car type "1" gets a confirmation prompt first; accepting it switches the type to
				// "2" and opens the date picker, while other types go straight to the picker.
				if ("1".equals(lo.getCarType())) {
					dialog();
				} else {
					showDialog(DATE_DIALOG_ID);
				}
			}
		});
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android calls this only the first time an id is shown and reuses that dialog afterwards,
		// so the pickers start at the date and time that calendar read in onCreate.
		Dialog dialog = null;

		switch (id) {
		case DATE_DIALOG_ID:
			DatePickerDialog.OnDateSetListener dl = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					mYear = year;
					// DatePicker months are zero-based, so January arrives as 0 and is stored as
					// 1, which gives "-01-" after padding.
					mMonth = monthOfYear + 1;
					mDay = dayOfMonth;
					// 重新选择日期时清掉上一次的时间
					time.setLength(0);
					time.append(mYear + "-" + addZeroToTime(mMonth) + "-"
							+ addZeroToTime(mDay));
					// Opening the time picker from here keeps the date-then-time order that the
					// time string depends on.
					showDialog(TIME_DIALOG_ID);
				}
			};
			DatePickerDialog datePicker = new DatePickerDialog(this, dl,
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dialog = datePicker;
			datePicker.setMessage("23点-7点之间暂不接受预订");
			datePicker.show();
			break;
		case TIME_DIALOG_ID:
			dialog = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							mHour = hourOfDay;
							mMinute = minute;
							// Hours 23 and 0 to 7 are rejected with the night-hours notice. Only
							// hours 8 to 22 go on to the range check.
							if (mHour > 7 && mHour < 23) {
								time.append(" " + addZeroToTime(mHour) + ":"
										+ addZeroToTime(mMinute));
								// Passes only a time later than now and earlier than now plus 48
								// hours; a passing time opens the next screen with the time,
								// address and location data.
								if (isValidate(time.toString())) {
									Intent intent = new Intent();
									if(pageTag.equals("A")){
										intent.setClass(BookCarActivity.this,ConfirmOrderActivity.class);
										intent.putExtra("tag", "1");
									}else{
										intent.setClass(BookCarActivity.this,ReceiverCustomerActivity.class);
									}
									intent.putExtra("time", time.toString());
									intent.putExtra("addressName", currentLoction.getText());
									intent.putExtra("data", lo);
									startActivity(intent);
								} else {
									Toast.makeText(
											BookCarActivity.this,
											"不能预约2天后或当前时间之前的车",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(BookCarActivity.this,
										"23点-7点之间暂时不接受预定",
										Toast.LENGTH_SHORT).show();
							}
						}
					}, calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), true);
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Pads to two digits: 5 gives "05", and 12 gives "12".
	 */
	public String addZeroToTime(int number) {
		if (number < 10) {
			return "0" + number;
		} else {
			return String.valueOf(number);
		}
	}

	public boolean isValidate(String date) {
		boolean isVal = false;
		// 48 hours in milliseconds is 172800000, which still fits in an int before it is widened
		// to long.
		long twoDays = 2 * 24 * 3600 * 1000;// 2天
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date dd = new Date();
		try {
			// A string that does not match the pattern is caught below and counts as invalid. Both
			// ends are exclusive, so exactly now or exactly now plus 48 hours fails.
			Date reDate = sdf.parse(date);
			Date twoDayDate = new Date(dd.getTime() + twoDays);
			if (reDate.after(dd)) {
				if (reDate.before(twoDayDate)) {
					isVal = true;
				} else {
					System.out.println("is After");
				}
			} else {
				System.out.println("is before current time");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return isVal;
	}

	/**
	 * Marker for the location passed in by the previous screen; it is added once in onCreate and
	 * keeps that point.
	 */
	class CurretOverLay extends Overlay {
		boolean isTouch = false;
		GeoPoint touchPoint = null;
		GeoPoint gp;

		CurretOverLay(GeoPoint geoPoint) {
			gp = geoPoint;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean isShadow) {
			Projection projection = mapView.getProjection();
			android.graphics.Point point = projection.toPixels(gp, null);
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.ico_man);
			// Draws the icon so the point sits one third in from its left edge and on its bottom
			// edge; e.g. a 30x40 icon at pixel (100,200) is drawn from (90,160).
			canvas.drawBitmap(bmp, point.x - bmp.getWidth() / 3, point.y
					- bmp.getHeight(), null);
			super.draw(canvas, mapView, isShadow);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Prompt shown only for car type "1". Its positive button changes the type on the shared
	 * location object, which is later sent on to the next screen.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("出租车暂不支持预订用车，你是否要选择预订嘟嘟车？");

		builder.setTitle("提示");

		builder.setPositiveButton("确认",

		new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				lo.setCarType("2");
				showDialog(DATE_DIALOG_ID);
			}

		});

		builder.setNegativeButton("取消",

		new android.content.DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

			}

		});

		builder.create().show();

	}
}
