/*
 * Runs a map screen where the user picks a pick-up point and a drop-off point by moving the map
 * centre. Each point is reverse-geocoded into an address, and a driving route is drawn between the
 * two before both go to the order confirmation screen. A worker thread fetches nearby cars and
 * posts them to the main-thread handler, which fills allCars; filterCar then shows them as one or
 * two overlays by car type. Each searchName call replaces mSearch, and a geocode result lands in
 * the text view and side bound by the searchName call that made the search the request used, so
 * reserseCode needs searchName to have run first. The flags isSureUpLocation, isSureDownLocation,
 * isInputAddress and isDrawUpIcon are shared by the click handlers, search callbacks and pin
 * drawing, and they decide which texts and overlays may still change.
 */
package com.rallevel.car.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.RouteOverlay;
import com.rallevel.car.entity.Car;
import com.rallevel.car.entity.Cars;
import com.rallevel.car.entity.MyLocation;
import com.rallevel.car.entity.MyOrders;
import com.rallevel.car.entity.Order;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.Common;
import com.rallevel.car.util.MapUtil;
import com.rallevel.car.util.PreferenceUtil;
import com.rallevel.car.util.VersionUpdateUtil;
import com.rallevel.car.view.CurrentLocationOverlay;
import com.rallevel.car.view.MyOverLay;
import com.rallevel.car.view.OverItemT;

import java.util.ArrayList;
import java.util.List;

public class SelectLoctionActivity extends MapActivity {
	private String TAG = SelectLoctionActivity.class.getSimpleName();
	private static final long mLocationUpdateMinTime = 5 * 60 * 1000;// 定时定位时间，5分钟
	private static final float mLocationUpdateMinDistance = 1000;// 定位的最小距离,1公里
	/**
	 * Taken from the shared map manager in onCreate; onPause and onResume stop and restart updates
	 * to locationListener through it.
	 */
	private MKLocationManager locationManager = null;
	private boolean isBlow = false;
	private Button leftButton, rightButton;
	private TextView titleText, tipText, currentLoction;

	/**
	 * Filled from allCars by filterCar, type "1" into rentCars and type "2" into duduCars; cars of
	 * any other type go into neither list.
	 */
	private List<Car> rentCars = new ArrayList<Car>();
	private List<Car> duduCars = new ArrayList<Car>();
	List<Car> allCars = new ArrayList<Car>();
	List<Overlay> alloVerlays = null;
	/**
	 * The car overlays last built by filterCar; removeItem takes each one off the map and sets it
	 * back to null.
	 */
	OverItemT rentItems = null, duduItems = null;
	/**
	 * Static, so other classes can reach the map view; each onCreate assigns it again.
	 */
	public static MapView mMapView = null;
	MapController mMapController;
	/**
	 * Set by the location listener from each recentring fix and passed to the nearest-car distance
	 * calculation.
	 */
	MyLocation myCurrentLocaion;
	MyOrders myOrder;

	private LinearLayout bottomAllLayout, tipLayout; // 打车疏通文字布局
	private RelativeLayout downLayout, upLayout;
	/**
	 * Car type filter last applied by filterCar: "2" shows dudu cars only and any other value
	 * shows both groups; it is also sent on to the booking, blow and confirmation screens.
	 */
	private String carType = "";
	/**
	 * isLocation lets the next location fix recentre the map and redraw the current-position
	 * marker; the listener clears it after one use and the relocate buttons set it again.
	 */
	boolean isLocation = true, isFindLocation = false;

	DuduCarApplactin app = null;
	/**
	 * Replaced on each searchName call; reserseCode, drawPointIcon and new car overlays use
	 * whichever instance is current.
	 */
	MKSearch mSearch = null;
	private Button leftTab, middleTab, rightTab; // 滑动tab
	public static View mPopView = null;// 泡泡图层
	CurrentLocationOverlay clOverlay;// 当前位置覆盖物
	PreferenceUtil util;// 共享数据
	private ImageView myUpLocationIcon, myDownLocationIcon, myLocation;
	private ImageView penUpLocation, penDownLocation;
	private TextView upLocation, downLocation;
	private Button sureUpLocation, sureDownLocation, nextPageButton;
	// 两个标注的图标
	private MyOverLay myUpOverlay, myDownOverlay;
	// 是否选择行程的离开和到达位置
	private boolean isSureUpLocation = false;
	private boolean isSureDownLocation = false;
	FinishReceiver finishReceiver = new FinishReceiver();

	/**
	 * Which point the last action worked on, true for pick-up and false for drop-off; handlers set
	 * it right before drawing, deleting or searching.
	 */
	boolean isUpPlace = true;
	/**
	 * startNode receives the pick-up pin position and endNode the drop-off one; the driving search
	 * reads both.
	 */
	private MKPlanNode startNode, endNode;// 搜索的起始点
	private MyLocation myCurrentLocation;
	RouteOverlay routeOverlay;
	/**
	 * True while no pick-up pin is on the map; drawPointIcon clears it when it adds the pin and
	 * dellPoinIcon sets it again on removal, so the pin is never added twice.
	 */
	boolean isDrawUpIcon = true;
	/**
	 * Set once the user types an address; while true, new pins and route lines are built but not
	 * added to the map.
	 */
	private boolean isInputAddress = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_location);

		// The map manager lives on the application object and is rebuilt only after onDestroy has
		// cleared it; it is started before initMapActivity binds this activity to it.
		app = (DuduCarApplactin) this.getApplication();
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(this.getString(R.string.api_key),
					new DuduCarApplactin.MyGeneralListener());
		}
		app.mBMapMan.start();
		// 如果使用地图SDK，请初始化地图Activity
		super.initMapActivity(app.mBMapMan);
		locationManager = app.mBMapMan.getLocationManager();
		leftButton = (Button) findViewById(R.id.main_left_button);
		rightButton = (Button) findViewById(R.id.main_right_button);
		titleText = (TextView) findViewById(R.id.main_title);
		titleText.setText(R.string.app_name);
		leftButton.setText("系统");
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText("历史");

		mMapView = (MapView) findViewById(R.id.main_mapView);
		myCurrentLocation = new MyLocation();

		leftTab = (Button) findViewById(R.id.tab_left);
		middleTab = (Button) findViewById(R.id.tab_middle);
		rightTab = (Button) findViewById(R.id.tab_right);

		tipLayout = (LinearLayout) findViewById(R.id.tip_layout);
		tipText = (TextView) findViewById(R.id.tip_text);
		tipText.setText("正在获取附近的车辆信息...");
		// Alpha 100 of 255 makes the tip banner's background partly transparent.
		tipLayout.getBackground().setAlpha(100);
		currentLoction = (TextView) findViewById(R.id.current_location);
		myLocation = (ImageView) findViewById(R.id.modify_up_location_icon);

		sureUpLocation = (Button) findViewById(R.id.sure_up_location);
		sureDownLocation = (Button) findViewById(R.id.sure_down_location);
		nextPageButton = (Button) findViewById(R.id.next_page);

		bottomAllLayout = (LinearLayout) findViewById(R.id.select_loction_bottom);

		downLayout = (RelativeLayout) findViewById(R.id.get_down_layout);
		upLayout = (RelativeLayout) findViewById(R.id.get_on_layout);

		upLocation = (TextView) findViewById(R.id.get_on_location);
		downLocation = (TextView) findViewById(R.id.get_down_location);

		penUpLocation = (ImageView) findViewById(R.id.modify_up_location_icon);
		myUpLocationIcon = (ImageView) findViewById(R.id.my_up_location_icon);

		penDownLocation = (ImageView) findViewById(R.id.modify_down_location_icon);
		myDownLocationIcon = (ImageView) findViewById(R.id.my_down_location_icon);

		mMapController = mMapView.getController();
		// 设置地图支持缩放
		mMapView.setBuiltInZoomControls(true);
		mMapController.setZoom(15);
		mMapView.setFocusable(true);
		util = new PreferenceUtil(this);
		// Live overlay list of the map view; adding to it or removing from it changes what the map
		// draws.
		alloVerlays = mMapView.getOverlays();
		startNode = new MKPlanNode();
		endNode = new MKPlanNode();

		// Popup view added to the map hidden; filterCar hands it to each car overlay.
		mPopView = super.getLayoutInflater().inflate(R.layout.popview, null);
		mMapView.addView(mPopView, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null,
				Gravity.TOP | Gravity.LEFT));
		mPopView.setVisibility(View.GONE);

		// Order list passed by the launching screen; when present, isHasOrders may prompt about an
		// order in progress.
		myOrder = (MyOrders) getIntent().getSerializableExtra("data");
		app.toMyLocation(locationListener); // 马上开启定位
		// searchName creates mSearch, which reserseCode in the location listener relies on, and
		// binds geocode results to the pick-up text.
		searchName(upLocation, true);// 根据经纬度取得地址信息
		// 开启新线程去请求服务器，获取服务器端附近的车辆位置信息
		new Thread() {
			public void run() {
				// The car request runs off the main thread; message 257 carries its result,
				// possibly null, to handler, which updates the map on the main thread.
				Message m = new Message();
				m.what = 257;
				m.obj = CarNetUtil.getCarsPosition(util.getValueByKey(
						"username", ""));
				handler.sendMessage(m);
			};
		}.start();
		this.setUiClick(); // 控件加事件
		if (myOrder != null) {
			this.isHasOrders(myOrder);
		}
	}

	protected void onPause() {
		// Stops location updates and the map manager while the screen is hidden; onResume restarts
		// both.
		super.onPause();
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		if (app.mBMapMan != null) {
			app.mBMapMan.stop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (locationManager != null) {
			locationManager.requestLocationUpdates(locationListener);
		}
		if (app.mBMapMan != null) {
			app.mBMapMan.start();
		}
		// 检查是否有新版本
		VersionUpdateUtil.isHasNewVersion(util, SelectLoctionActivity.this);
	}

	// 创建系统主菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 9 are the values onOptionsItemSelected switches on, so changing an id here
		// needs the matching case changed.
		menu.add(0, 1, 0, R.string.charge).setIcon(R.drawable.icon_money); // 充值
		menu.add(0, 2, 0, R.string.main_page_price).setIcon(R.drawable.icon_price); // 查看价格表
		menu.add(0, 3, 0, R.string.my_account).setIcon(R.drawable.icon_account); // 我的账户
		menu.add(0, 4, 0, R.string.recommend).setIcon(R.drawable.icon_weibo); // 微博推荐
		menu.add(0, 5, 0, R.string.idea_feedback).setIcon(R.drawable.icon_feedback); // 意见反馈
		menu.add(0, 6, 0, R.string.other).setIcon(R.drawable.icon_set); // 其它
		menu.add(0, 7, 0, R.string.book_car); // 预约用车
		menu.add(0, 8, 0, "帮人叫车");
		menu.add(0, 9, 0, "吹一吹叫车");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case 1:// 充值
			intent.setClass(SelectLoctionActivity.this,
					AccountChargeActivity.class);
			startActivity(intent);
			break;
		case 2:// 查看价格表
			intent.setClass(SelectLoctionActivity.this,
					PriceShowActivity.class);
			startActivity(intent);
			break;
		case 3:// 我的账户
			intent.setClass(SelectLoctionActivity.this,
					MyAccountActivity.class);
			startActivity(intent);
			break;
		case 4:// 微博推荐
			intent.setClass(SelectLoctionActivity.this,
					WeiboRecommendActivity.class);
			startActivity(intent);
			break;
		case 5:// 意见反馈
			intent.setClass(SelectLoctionActivity.this,
					IdeaFeedbackActivity.class);
			startActivity(intent);
			break;
		case 6:// 其它
			intent.setClass(SelectLoctionActivity.this, OtherActivity.class);
			startActivity(intent);
			break;
		case 7:// 预约用车
		case 8:// 帮人叫车
			// Ids 7 and 8 open the same booking screen with the current map centre as start point;
			// the tag tells them apart, "A" for 7 and "B" for 8.
			MyLocation lo = getLocation(new MyLocation(), true);
			lo.setStartAddressName(upLocation.getText().toString());
			lo.setCarType(carType);
			intent.setClass(SelectLoctionActivity.this, BookCarActivity.class);
			intent.putExtra("data", lo);
			intent.putExtra("tag", item.getItemId() == 7 ? "A" : "B");
			startActivity(intent);
			break;
		case 9:// 吹一吹叫车
			intent.setClass(SelectLoctionActivity.this, BlowActivity.class);
			// Coordinates go as E6 integers, degrees times one million, unlike the double degrees
			// sent to the booking screen.
			intent.putExtra("lat", mMapView.getMapCenter().getLatitudeE6());
			intent.putExtra("lng", mMapView.getMapCenter().getLongitudeE6());
			intent.putExtra("carType", carType);
			intent.putExtra("addressName", upLocation.getText().toString());
			startActivity(intent);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A broadcast with this action finishes the screen through FinishReceiver; the receiver
		// stays registered until onDestroy.
		this.registerReceiver(finishReceiver, new IntentFilter(
				"destory_activity"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(finishReceiver);
		if (app.mBMapMan != null) {
			// Destroying and clearing the shared manager makes the next onCreate build and
			// initialise a new one.
			app.mBMapMan.destroy();
			app.mBMapMan = null;
		}
	}

	/**
	 * Wires the title buttons, the relocate icon and the confirm and next buttons; setTab then
	 * wires the rest.
	 */
	public void setUiClick() { // 初始化
		leftButton.setOnClickListener(new View.OnClickListener() { // 系统菜单
					@Override
					public void onClick(View arg0) {
						SelectLoctionActivity.this.openOptionsMenu();
					}
				});
		rightButton.setOnClickListener(new View.OnClickListener() { // 我的订单
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelectLoctionActivity.this,
						OrderManagerActivity.class);
				startActivity(intent);
			}
		});
		// 返回到我所在的位置
		myLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting isLocation lets the next fix recentre and geocode the map; the address
				// text shows a waiting note until then.
				upLocation.setText("定位中，请稍等...");
				isLocation = true;
				isFindLocation = true;
				app.toMyLocation(locationListener);
			}
		});
		// 滑动头部的确定上车位置按钮
		sureUpLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downLayout.setVisibility(View.VISIBLE);
				isUpPlace = true;
				// drawPointIcon runs before searchName, so its reverse geocode request goes
				// through the search still bound to the pick-up text; later results go to the
				// drop-off text.
				drawPointIcon(isUpPlace);// 画标注的覆盖物
				searchName(downLocation, !isUpPlace);
				sureUpLocation.setVisibility(View.GONE);
				sureDownLocation.setVisibility(View.VISIBLE);
				penUpLocation.setVisibility(View.VISIBLE);
				myUpLocationIcon.setVisibility(View.GONE);
				isSureUpLocation = true;
			}
		});
		// 滑动头部的确定下车车位置的按钮
		sureDownLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes only the element at index 1, so a list of three points keeps two.
				if (points != null && points.size() >= 2) {
					points.remove(1);
				}
				isUpPlace = false;
				// Any earlier drop-off pin is removed before the new one is drawn at the map
				// centre; drawPointIcon(false) also starts the driving search from startNode to
				// endNode.
				dellPoinIcon(isUpPlace);
				drawPointIcon(isUpPlace);
				sureUpLocation.setVisibility(View.GONE);
				sureDownLocation.setVisibility(View.GONE);
				penDownLocation.setVisibility(View.VISIBLE);
				myDownLocationIcon.setVisibility(View.GONE);
				nextPageButton.setVisibility(View.VISIBLE);
				isSureDownLocation = true;
				// Removes a route line already on the map; the new search adds its own line in its
				// callback.
				clearRouterLine();
			}
		});
		nextPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both points must be confirmed, pick-up first, and each missing one gets its own
				// toast.
				if (isSureUpLocation) {
					if (isSureDownLocation) {
						toNextPage();
					} else {
						Toast.makeText(SelectLoctionActivity.this, "请先输入到达地点", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(SelectLoctionActivity.this, "请先输上车地点", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		this.setTab();
	}

	/**
	 * Wires the edit, relocate and address-text controls of both points and the three car-type
	 * tabs.
	 */
	public void setTab() {
		// 上车位置的修改
		this.penUpLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Editing the pick-up undoes the whole trip: both pins and the route are removed,
				// the drop-off row is hidden, and the pick-up returns to its unconfirmed state
				// before the typed-address dialog opens.
				isSureUpLocation = false;
				downLayout.setVisibility(View.GONE);
				penUpLocation.setVisibility(View.GONE);
				myUpLocationIcon.setVisibility(View.VISIBLE);
				isUpPlace = true;
				// Geocode results now go to the pick-up text again.
				searchName(upLocation, isUpPlace);
				dellPoinIcon(isUpPlace);
				// 同时清除下车点标注
				isUpPlace = false;
				dellPoinIcon(isUpPlace);

				clearRouterLine();
				sureUpLocation.setVisibility(View.VISIBLE);
				sureDownLocation.setVisibility(View.GONE);
				nextPageButton.setVisibility(View.GONE);
				inputAddress(upLocation, true);// 上车位置的手动输入
			}
		});

		// 下车位置地址的手动输入
		penDownLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Editing the drop-off keeps the pick-up pin and clears only the drop-off pin and
				// the route.
				isSureDownLocation = false;
				penDownLocation.setVisibility(View.GONE);
				myDownLocationIcon.setVisibility(View.VISIBLE);
				isUpPlace = false;
				dellPoinIcon(isUpPlace);
				clearRouterLine();
				sureUpLocation.setVisibility(View.GONE);
				sureDownLocation.setVisibility(View.VISIBLE);
				nextPageButton.setVisibility(View.GONE);
				inputAddress(downLocation, false);
			}
		});

		// 重新定位上车点
		myUpLocationIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upLocation.setText("定位中...");
				isLocation = true;
				isFindLocation = true;
				// isLocation makes the next fix recentre the map on the device position; the new
				// search made below is bound to the pick-up text.
				app.toMyLocation(locationListener);
				isUpPlace = true;
				searchName(upLocation, isUpPlace);
			}
		});
		// 重新定位下车点
		myDownLocationIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downLocation.setText("定位中...");
				isLocation = true;// isLocation 与
				isFindLocation = true; // isFindLocation 都是用来设置发生了位置变化
				app.toMyLocation(locationListener); // 马上开启定位
				// Same as the pick-up relocation, but the new search is bound to the drop-off
				// text, so the device position is also what the drop-off starts from.
				isUpPlace = false;
				searchName(downLocation, isUpPlace);
			}
		});

		// 上车点地址的手动输入
		upLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the text acts only while the pick-up is unconfirmed, and then does what
				// the pick-up edit icon does.
				if (!isSureUpLocation) {
					isSureUpLocation = false;
					downLayout.setVisibility(View.GONE);
					penUpLocation.setVisibility(View.GONE);
					myUpLocationIcon.setVisibility(View.VISIBLE);
					isUpPlace = true;
					searchName(upLocation, isUpPlace);
					dellPoinIcon(isUpPlace);
					// 同时清除下车点标注
					isUpPlace = false;
					dellPoinIcon(isUpPlace);
					clearRouterLine();
					sureUpLocation.setVisibility(View.VISIBLE);
					sureDownLocation.setVisibility(View.GONE);
					nextPageButton.setVisibility(View.GONE);
					inputAddress(upLocation, true);
				}
			}
		});
		// 下车位置地址的手动输入
		downLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only while the drop-off is unconfirmed, and then matches the drop-off edit
				// icon.
				if (!isSureDownLocation) {
					isSureDownLocation = false;
					penDownLocation.setVisibility(View.GONE);
					myDownLocationIcon.setVisibility(View.VISIBLE);
					isUpPlace = false;
					dellPoinIcon(isUpPlace);
					clearRouterLine();
					sureUpLocation.setVisibility(View.GONE);
					sureDownLocation.setVisibility(View.VISIBLE);
					nextPageButton.setVisibility(View.GONE);
					inputAddress(downLocation, false);
				}
			}
		});
		// 车型切换：全部、经济车、嘟嘟车
		leftTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(R.drawable.tab_left_preesed, R.drawable.tab_middle_normal, R.drawable.tab_right_normal);
				// Type "0" shows both car groups.
				filterCar("0");
			}
		});
		middleTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(R.drawable.tab_left_normal, R.drawable.tab_middle_pressed, R.drawable.tab_right_normal);
				// The middle tab only prompts; confirming switches to the right tab and type "2",
				// while cancelling leaves the middle tab highlighted and the previous filter on
				// the map.
				dialog();
			}
		});
		rightTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTab(R.drawable.tab_left_normal, R.drawable.tab_middle_normal, R.drawable.tab_right_pressed);
				filterCar("2");
			}
		});
	}

	/**
	 * Sets all three tab backgrounds together, so the tab passed a pressed drawable is the only
	 * one drawn as pressed.
	 */
	private void selectTab(int left, int middle, int right) {
		leftTab.setBackgroundResource(left);
		middleTab.setBackgroundResource(middle);
		rightTab.setBackgroundResource(right);
	}

	// 二级查询结果的过滤筛选
	public void filterCar(String type) {
		Drawable duCarIcons = this.getResources().getDrawable(R.drawable.small_car);
		if (allCars != null && allCars.size() > 0) {
			if (rentItems == null && duduItems == null) { // 首次按类型分组
				for (int i = 0; i < allCars.size(); i++) {
					Car car = allCars.get(i); // 1表示可以租赁，2表示嘟嘟车
					if ("1".equals(car.getType())) {
						rentCars.add(car);
					} else if ("2".equals(car.getType())) {
						duduCars.add(car);
					}
				}
			}
			carType = type;
			// Old car overlays are taken off the map before new ones are made.
			this.removeItem();
			rentItems = new OverItemT(duCarIcons, this, rentCars, currentLoction,
					tipText, mSearch, carType, mPopView);
			duduItems = new OverItemT(duCarIcons, this, duduCars, currentLoction,
					tipText, mSearch, carType, mPopView);
			// Type "2" shows the dudu cars alone; any other type shows both layers.
			if (!"2".equals(carType)) {
				alloVerlays.add(rentItems);
			}
			alloVerlays.add(duduItems);
			mMapView.invalidate();
		}
	}

	/**
	 * Each overlay is removed and nulled only if it is on the map; one built but not added, such
	 * as rentItems under type "2", keeps its reference.
	 */
	public void removeItem() {
		if (duduItems != null && alloVerlays.contains(duduItems)) {
			alloVerlays.remove(duduItems);
			duduItems = null;
		}
		if (rentItems != null && alloVerlays.contains(rentItems)) {
			alloVerlays.remove(rentItems);
			rentItems = null;
		}
	}

	// 提示对话框，创建对话框并显示
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("经济车暂不支持派车接人，你是否要选择嘟嘟车？");
		builder.setTitle("提示");
		// Confirming does the same as tapping the right tab.
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 切换到嘟嘟车
						selectTab(R.drawable.tab_left_normal, R.drawable.tab_middle_normal, R.drawable.tab_right_pressed);
						filterCar("2");
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Writes the current map centre, not a pin position, into the start or end fields of myL and
	 * returns that same object; E6 integers become degrees, so 39915000 gives 39.915.
	 */
	public MyLocation getLocation(MyLocation myL, boolean isStart) {
		int lat = mMapView.getMapCenter().getLatitudeE6();
		int lng = mMapView.getMapCenter().getLongitudeE6();
		double latDegrees = lat / 1E6;
		double lngDegrees = lng / 1E6;
		// 设置起始位置
		if (isStart) {
			myL.setStartLatitude(latDegrees);
			myL.setStartLongitude(lngDegrees);
		} else {
			myL.setEndLatitude(latDegrees);
			myL.setEndLongitude(lngDegrees);
		}
		return myL;
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Always false, even while a route overlay is drawn.
		return false;
	}

	/**
	 * 初始化搜索，根据反向地理编码的结果更新地址文本，并绘制驾车路线
	 */
	public void searchName(final TextView showtext, final boolean isUpLocation) {
		// A new MKSearch and listener replace the old ones on each call; showtext and isUpLocation
		// are fixed for that listener.
		mSearch = new MKSearch();
		mSearch.init(app.mBMapMan, new MKSearchListener() {
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
				clearRouterLine(); // 每次画新的轨迹线的时候，先把老的轨迹覆盖物删除掉。
				routeOverlay = new RouteOverlay(SelectLoctionActivity.this,
						mMapView);
				if (res != null) {
					// Only the first route of the first plan is drawn.
					routeOverlay.setData(res.getPlan(0).getRoute(0));
					// While a typed address is in use, the route is computed but not added.
					if (!isInputAddress) {
						mMapView.getOverlays().add(routeOverlay);
					}
					// 刷新地图,以便轨迹线展示出来
					mMapView.invalidate();
					// The map animates to the route's start point.
					mMapView.getController().animateTo(res.getStart().pt);
				}
			}
			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
				if (error != 0) { // 错误号可参考MKEvent中的定义
					String str = String.format("错误号：%d", error);
					Toast.makeText(SelectLoctionActivity.this, str, Toast.LENGTH_LONG).show();
				} else {
					// The address is district, street and number joined without spaces, with
					// missing tail parts dropped: district D, street S and number 5 give DS5, and
					// a null street gives just D.
					String street = res.addressComponents.street;
					String add = "";
					if (street != null) {
						if (res.addressComponents.streetNumber != null) {
							add = res.addressComponents.district + street
									+ res.addressComponents.streetNumber;
						} else {
							add = res.addressComponents.district + street;
						}
					} else {
						add = res.addressComponents.district;
					}
					// Once a point is confirmed, or its address typed in, later geocode results
					// no longer overwrite its text.
					if (isUpLocation) {
						if (!isSureUpLocation) {
							showtext.setText(add);
						}
						// 取得地址后显示上车位置
						sureUpLocation.setVisibility(View.VISIBLE);
						sureDownLocation.setVisibility(View.GONE);
						nextPageButton.setVisibility(View.GONE);
					} else {
						if (!isSureDownLocation) {
							showtext.setText(add);
						}
						sureUpLocation.setVisibility(View.GONE);
						sureDownLocation.setVisibility(View.VISIBLE);
						nextPageButton.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int arg1, int error) {
				// 错误号可参考MKEvent中的定义
				if (error != 0 || res == null) {
					Toast.makeText(SelectLoctionActivity.this, "解析失败",
							Toast.LENGTH_LONG).show();
					return;
				}
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int arg1) {
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int arg1) {
			}

			@Override
			public void onGetRGCShareUrlResult(String s, int arg1) {
			}
		});
		// Rebuilding the car overlays passes them the new mSearch; with no cars loaded this does
		// nothing.
		filterCar(carType);// 车辆图层拖动后的取址也交给新的搜索
	}

	/**
	 * 根据经纬度反向获取地址信息
	 * */
	public void reserseCode(GeoPoint gp) {
		// Needs searchName to have run, since mSearch is set only there; the result arrives in
		// that search's onGetAddrResult.
		mSearch.reverseGeocode(gp);
	}

	/**
	 * Places the pick-up or drop-off pin at the current map centre. The pick-up branch is skipped
	 * while its pin is already on the map; the drop-off branch always runs and then searches a
	 * driving route between the two nodes.
	 */
	public void drawPointIcon(boolean isUp) {
		GeoPoint centerPoint = mMapView.getMapCenter();
		// 保存起始点,查询线路
		Bitmap bmp = null;
		if (isUp) {
			// 保证上车标注不会被重复添加
			if (isDrawUpIcon) {
				startNode.pt = centerPoint;
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.pick_up_map_pin_small);
				myUpOverlay = new MyOverLay(bmp, centerPoint);
				// Only a pin on the map blocks redrawing; dellPoinIcon allows it again once removed.
				if (!isInputAddress) {
					mMapView.getOverlays().add(myUpOverlay);
					isDrawUpIcon = false;
				}
				mMapView.invalidate();// 添加图标

				myCurrentLocation = this.getLocation(myCurrentLocation, true);// 起始位置
				int lat = centerPoint.getLatitudeE6();
				int lng = centerPoint.getLongitudeE6();
				// points receives each pick-up centre; the drop-off confirm trims it by index.
				points.add(centerPoint);
				// 人为的添加一个偏移量，使画出来的标注能正确定位到想要位置，因为逆转换编码，有时候会不精确，所以稍微偏下，满足用户要求
				lat = lat - 1000;
				lng = lng + 200;
				GeoPoint newPoint = new GeoPoint(lat, lng);
				mMapController.setCenter(newPoint);
				mMapController.animateTo(newPoint);
				reserseCode(newPoint);
			}
		} else {
			// endNode is replaced each time; startNode keeps the last pick-up centre.
			endNode.pt = centerPoint;
			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.drop_off_map_pinx_small);
			myDownOverlay = new MyOverLay(bmp, centerPoint);
			// When an address was typed, the pin is made but left off the map.
			if (!isInputAddress) {
				mMapView.getOverlays().add(myDownOverlay);
			}
			myCurrentLocation = this.getLocation(myCurrentLocation, false);// 结束位置
			mMapView.invalidate();// 添加图标
			// 驾车路线搜索
			mSearch.drivingSearch("", startNode, "", endNode);
		}
	}

	/**
	 * Removing the pick-up pin allows drawing it again; the drop-off pin needs no flag because its
	 * branch is never blocked.
	 */
	public void dellPoinIcon(boolean isUp) {
		if (isUp) {
			if (myUpOverlay != null
					&& mMapView.getOverlays().contains(myUpOverlay)) {
				mMapView.getOverlays().remove(myUpOverlay);
				mMapView.invalidate();
				isDrawUpIcon = true;
			}
		} else {
			if (myDownOverlay != null
					&& mMapView.getOverlays().contains(myDownOverlay)) {
				mMapView.getOverlays().remove(myDownOverlay);
				mMapView.invalidate();
			}
		}
	}

	public void toNextPage() {
		// Uses the coordinates stored by drawPointIcon and the visible address texts, which may be
		// typed rather than geocoded.
		Intent intent = new Intent(this, ConfirmOrderActivity.class);
		myCurrentLocation.setStartAddressName(upLocation.getText().toString());
		myCurrentLocation.setEndAddressName(downLocation.getText().toString());
		myCurrentLocation.setCarType(carType);
		intent.putExtra("data", myCurrentLocation);
		startActivity(intent);
	}

	/**
	 * 手动输入上车、下车点的地址
	 */
	public void inputAddress(final TextView textView, final boolean isUp) {
		// Whitespace-only input is rejected with a toast, and the confirmation flags stay
		// unchanged. A new input starts as a map point again until a text is taken.
		isInputAddress = false;
		// The OK handler reads this field; cancelling only closes the dialog.
		final EditText et = new EditText(this);
		new AlertDialog.Builder(this)
				.setTitle("请输入地址")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(et)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String address = et.getText().toString();
								if (address != null && address.trim().length() > 0) {
									// Until the next input, drawPointIcon and the driving-route
									// callback leave their overlays off the map.
									isInputAddress = true;
									if (isUp) {
										isSureUpLocation = true;
										penUpLocation.setVisibility(View.VISIBLE);
										myUpLocationIcon.setVisibility(View.GONE);
									} else {
										isSureDownLocation = true;
										penDownLocation.setVisibility(View.VISIBLE);
										myDownLocationIcon.setVisibility(View.GONE);
									}
									// The typed text replaces the shown address; the stored
									// coordinates stay those of the last pins.
									textView.setText(address);
									clearRouterLine();
								} else {
									Toast.makeText(SelectLoctionActivity.this, "地址不能为空", Toast.LENGTH_SHORT).show();
								}
							}
						}).setNegativeButton("取消", null).show();
	}

	public void updateUi(final String res) {
		// Called from worker threads, so the text change is posted to the UI thread.
		runOnUiThread(new Runnable() {
					public void run() {
						tipText.setText(res);// 显示附近车辆信息
					}
				});
	}

	// 当位置发生改变后调用
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// A null fix is ignored. Fixes arriving while isLocation is false change only
			// isFindLocation, so periodic updates after a recentring leave the map where the user
			// put it.
			if (location != null) {
				isFindLocation = false;
				double lat = location.getLatitude();
				double lng = location.getLongitude();
				// Degrees become E6 integers by truncation: 39.9151234 gives 39915123.
				GeoPoint p = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
				if (mMapController != null && isLocation) { // 如果开启自动定位
					// The previous current-position marker is removed, so only one stays on the
					// map.
					if (clOverlay != null && mMapView != null
							&& mMapView.getOverlays().contains(clOverlay)) {
						mMapView.getOverlays().remove(clOverlay);
					}
					mMapController.animateTo(p); // 马上动态改变定位到那个地方
					mMapController.setCenter(p); // 将地图中心点设置为当前位置点
					isLocation = false; // 只在会开始或是点击返回到我所在的位置执行
					Bitmap cBitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.location_blue01);
					clOverlay = new CurrentLocationOverlay(cBitmap, lng, lat,
							bottomAllLayout);
					mMapView.getOverlays().add(clOverlay); // 添加此图层
					// Cars are redrawn, and the new position is reverse-geocoded into whichever
					// text the current search is bound to.
					filterCar(carType); // 取得位置之后实时显示车辆
					reserseCode(p);// 根据经纬度取的地址信息，并显示在View中
					myCurrentLocaion = new MyLocation();
					myCurrentLocaion.setStartLatitude(lat);
					myCurrentLocaion.setStartLongitude(lng);
					// The nearest-car text is computed on a worker thread and posted through
					// updateUi.
					new Thread() { // 开启一个子线程去处理耗时的查询动作
						public void run() {
							updateUi(MapUtil.getNearPointDistance(myCurrentLocaion, allCars));
						};
					}.start();
				}
			}
		}
	};

	// handler去更新UI
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, where the handler was created with the activity. A 257 with
			// no payload becomes 258, the error alert. A 257 with result "1" replaces allCars and
			// shows all cars under type "0", resetting any tab filter; any other result leaves the
			// map as it was.
			switch (msg.what) {
			case 258: // 获取车辆位置失败
				Common.alert(getString(R.string.cuowu), SelectLoctionActivity.this);
				break;
			case 257: // 获取车辆位置成功
				if (msg.obj == null) { // 如果获取的位置信息为空，提示错误
					Message message = new Message();
					message.what = 258;
					this.sendMessage(message);
					return;
				}
				Cars cars = (Cars) msg.obj; // 取得获取车辆信息状态,为1，表示ok
				if (cars != null && "1".equals(cars.getResult())) {
					allCars = cars.getCarss();
					filterCar("0"); // 取得车辆信息后就实时显示车辆位置信息
					new Thread() {// 开启一个子线程去处理耗时的查询动作
						public void run() {
							updateUi(MapUtil.getNearPointDistance(
									myCurrentLocaion, allCars));
						};
					}.start();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	List<GeoPoint> points = new ArrayList<GeoPoint>();

	public void clearRouterLine() {
		// Removes the route line only when it is on the map, so repeated calls change nothing.
		if (routeOverlay != null && mMapView.getOverlays().contains(routeOverlay)) {
			mMapView.getOverlays().remove(routeOverlay);
			mMapView.invalidate();
		}
	}

	// 已经下单
	public void isHasOrders(final MyOrders myOrders) {
		List<Order> allOrders = myOrders.getOrders();
		// A null or empty order list shows no dialog.
		if (allOrders != null && allOrders.size() > 0) {
			for (int i = 0; i < allOrders.size(); i++) { // 找到第一个状态不大于6的订单就不再继续
				Order order = allOrders.get(i);
				if (order.getState() <= 6) { // 进行中
					this.createOrderDialog(order);
					return;
				}
			}
		}
	}

	// 创建已下单对话框，并显示
	protected void createOrderDialog(final Order order) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您有一个进行中订单");
		builder.setTitle("嘟嘟提示");
		builder.setPositiveButton("查看", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The order page is chosen from the order's state.
				toLookOrderPage(order);
			}
		});

		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	

	/**
	 * 跳转到相应的查看订单页面
	 * */
	public void toLookOrderPage(final Order order) {
		// 获取点击时的订单所在的状态位置
		Intent intent = new Intent();
		// Orders reach here from isHasOrders with state 6 or lower, so states up to 3 open
		// OrderingSucceedActivity and states 4 to 6 open HasFinishedOrderActivity.
		int orderState = order.getState();
		// 新订单
		if (orderState <= 1) {
			intent.setClass(this, OrderingSucceedActivity.class);
		}
		// 已接单
		else if (orderState >= 2 && orderState <= 3) {
			intent.setClass(this, OrderingSucceedActivity.class);
		}
		// 成交;已完成
		else if (orderState >= 4 && orderState <= 7) {
			intent.setClass(this, HasFinishedOrderActivity.class);
		}
		// 已取消
		else if (orderState >= 11) {
			intent.setClass(this, OrderingSucceedActivity.class);
		}
		intent.putExtra("data", order);
		this.startActivity(intent);
	}
	
	/**
	 * 系统退出方法
	 * */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back always asks before leaving and returns true, so the default back handling never
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle("退出")
					.setMessage("确定要退出吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Confirming goes to the home screen and then ends the whole
									// process with System.exit, not just this activity.
									Intent exit = new Intent(
											Intent.ACTION_MAIN);
									exit.addCategory(Intent.CATEGORY_HOME);
									exit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(exit);
									System.exit(0);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).show();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Finishes this activity on each broadcast delivered to it, which onStart limits to the
	 * destroy action.
	 */
	private class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			SelectLoctionActivity.this.finish();
		}
	}
}
