/*
 * Shows one order's details and then tracks the driver's car on a Baidu map. onCreate starts the
 * shared BMapManager, reads the order id from the intent extra "data" and fetches the order on a
 * worker thread. The result comes back to the UI thread through the handler as message 257, which
 * fills the text views, stores the driver's phone for the dial button and calls
 * getCurrentCarLocation. That method's timer task posts message 259 with car positions, which the
 * handler draws as CurretOverLay markers. Message 258 shows a generic error alert when either
 * request returns null, the timer is cancelled in onDestroy, and onPause and onResume stop and
 * restart the map manager.
 */
package com.rallevel.car.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;
import com.rallevel.car.entity.Car;
import com.rallevel.car.entity.Cars;
import com.rallevel.car.entity.MyOrders;
import com.rallevel.car.entity.Order;
import com.rallevel.car.util.ButtonClickListener;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.Common;
import com.rallevel.car.util.PreferenceUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows one order's state, driver and car, then keeps putting the driver's car position on the map
 * every pollPeriod ms until the activity is destroyed.
 */
public class OrderFinishActivity extends MapActivity {

	MapController mMapController;
	MapView mapview;
	private Button callDriver, cancleBook;

	/**
	 * 司机订单信息详情
	 */

	private TextView state, detail, driver, phone, carMode, carColor;

	String orderId;
	/**
	 * Driver phone number used by the dial button; it stays empty until order details arrive, so
	 * tapping the button before then dials "tel:" with no number.
	 */
	String call = "";
	/**
	 * Status text for the state view; it is replaced with the accepted-by-driver text when the
	 * order state is 2, and because it is a field it keeps that text afterwards.
	 */
	String defaultString = "正在为你安排订单中";
	PreferenceUtil util;
	
	/**
	 * Created lazily in getCurrentCarLocation, then cancelled and cleared in onDestroy, which
	 * stops every task scheduled on it.
	 */
	private Timer timer = null; 
	private TimerTask task;
	private int pollPeriod = 10000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		util = new PreferenceUtil(this);
		setContentView(R.layout.order_finish);
		app = (DuduCarApplactin) this.getApplication();
		// The map manager lives on the application object, so it is created and initialised only
		// by the first map screen; later screens reuse it and only start it.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(this.getApplication());
			app.mBMapMan.init(this.getString(R.string.api_key),
					new DuduCarApplactin.MyGeneralListener());
		}
		app.mBMapMan.start();
		// 如果使用地图SDK，请初始化地图Activity
		super.initMapActivity(app.mBMapMan);
		new ButtonClickListener(this, 1)
				.setAllTitleBlack("订单详情");
		Intent i = getIntent();
		orderId = i.getStringExtra("data");
		state = (TextView) findViewById(R.id.car_state);
		detail = (TextView) findViewById(R.id.car_detail);
		driver = (TextView) findViewById(R.id.car_driver);
		phone = (TextView) findViewById(R.id.car_phone);
		carMode = (TextView) findViewById(R.id.car_evaluate);
		carColor = (TextView) findViewById(R.id.car_color);
		
		callDriver = (Button) findViewById(R.id.call_driver);
		cancleBook = (Button) findViewById(R.id.cancle_book);
		mapview = (MapView) findViewById(R.id.itemizedoverlayview);
		mMapController = mapview.getController();
		mMapController.setZoom(20);
		mapview.setBuiltInZoomControls(true);
		mapview.setFocusable(true);

		setUiClick();
		getOrderDetailByOrderId();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void setUiClick() {
		callDriver.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(android.content.Intent.ACTION_DIAL,
						Uri.parse("tel:" + call));
				startActivity(i);
			}
		});

		cancleBook.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(OrderFinishActivity.this,CancelOrderActivity.class);
				intent.putExtra("data", orderId);
				startActivity(intent);
			}
		});

	}

	/**
	 * 根据订单ID获取订单详情接口，带入参数SESSION_ID.
	 */
	public void getOrderDetailByOrderId() {
		// The worker thread dismisses this dialog right after it posts its result.
		final ProgressDialog progressDialog = Common.getpd(this, getResources()
				.getString(R.string.jiazaizhong), "正在获取订单详情...");
		new Thread() {
			public void run() {
				Message m = new Message();
				m.what = 257;
				// The network call runs off the UI thread; its MyOrders result, or null, is handed
				// to the handler, because views may only be touched on the UI thread.
				m.obj = CarNetUtil.getChangeOrders(orderId,
						util.getSessionId());
				handler.sendMessage(m);
				progressDialog.dismiss();
			}
		}.start();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only the first order in the list is shown; a result other than "1", or an empty
			// order list, shows the server message as a toast instead.
			case 257:
				if (msg.obj == null) {
					System.out.print("msg.obj=null");
					Message m = new Message();
					m.what = 258;
					handler.sendMessage(m);
					return;
				}
				MyOrders ord = (MyOrders) msg.obj;
				if (ord != null) {
					if (ord.getResult().equals("1")) {
						List<Order> orders = ord.getOrders();
						if (orders != null && orders.size() > 0) {
							Order order = orders.get(0);
							
							// The state is an int, so it is turned into text before it is compared
							// with "2".
							String orderState = String.valueOf(order.getState());
							//判断订单状态为2就是已有司机接单
							if ("2".equals(orderState)) {
								defaultString = "已经有司机接单";
							}
							state.setText(defaultString);
							detail.setText(order.getIsNow());
							driver.setText(order.getDriver().getName());
							phone.setText(order.getDriver().getPhone());
							carColor.setText(order.getCar().getColor());
							call = order.getDriver().getPhone();
							// Type codes map to labels: "0" means all, "1" taxi and "2" dudu car;
							// any other code is shown unchanged.
							String type = order.getCar().getType();
							if ("0".equals(type)) {
								type = "所有";
							} else if ("2".equals(type)) {
								type = "嘟嘟车";
							} else if ("1".equals(type)) {
								type = "出租车";
							}
							carMode.setText(type);
							
							// Starts position polling for this driver; this happens each time a
							// 257 result with an order is handled.
							getCurrentCarLocation(order.getDriver().getId());
						} else {
							Toast.makeText(OrderFinishActivity.this,
									ord.getMsg(), Toast.LENGTH_SHORT).show();
						}
					} else
						Toast.makeText(OrderFinishActivity.this, ord.getMsg(),
								Toast.LENGTH_SHORT).show();
				}

				break;
			case 258:
				Common.alert(getString(R.string.cuowu), OrderFinishActivity.this);
				break;
			// Car positions from the polling task; a null result falls back to the error alert, as
			// in 257.
			case 259:
				if (msg.obj == null) {
					System.out.print("msg.obj=null");
					Message m = new Message();
					m.what = 258;
					handler.sendMessage(m);
					return;
				}
				Cars cars = (Cars) msg.obj;
				List<Car> ccs = cars.getCarss();
				if (ccs != null && ccs.size() > 0) {
					
					// Old markers are removed first so only the latest positions are drawn.
					mapview.getOverlays().clear();
					for (int i = 0; i < ccs.size(); i++) {
						Car car = ccs.get(i);
						// Degrees are scaled to micro-degrees, so latitude 39.915 becomes
						// 39915000; the cast drops any fraction smaller than one micro-degree.
						GeoPoint gpon = new GeoPoint((int) (car.getLatitude() * 1E6),
								(int) (car.getLontitude() * 1E6));
						// Each car recentres the map, so with several cars the last one in the
						// list ends up in the centre.
						mMapController.setCenter(gpon);
						mMapController.setZoom(20);
						mapview.getOverlays().add(new CurretOverLay(gpon));
					}
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 每10秒发送一个查询车辆经纬度信息的请求
	 */
	public void getCurrentCarLocation(final String driverId){
		if(timer == null){
			timer = new Timer();
		}
	
		// Each call makes a new task; the task posts 259 to the handler instead of touching views
		// from the timer thread.
		task = new TimerTask() {
			
			@Override
			public void run() {
					Message message = new Message();
					message.what = 259;
					//1.获取位置的方法.
					message.obj = CarNetUtil.getPoindCar(driverId, util.getSessionId());
					handler.sendMessage(message);
					//对发送过来的车辆的经纬度进行标点
			}
		};
		if (timer != null) {
			// The first request runs 5 s after scheduling and then every pollPeriod ms. The
			// work runs on the timer thread, and results go through the handler.
			timer.schedule(task, 5000, pollPeriod);
		}
	}

	/**
	 * Map overlay that draws the car icon at one fixed point.
	 */
	class CurretOverLay extends Overlay {
		GeoPoint gp;
		GeoPoint clickPoint;

		CurretOverLay(GeoPoint geoPoint) {
			gp = geoPoint;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean isShadow) {

			Projection projection = mapView.getProjection();
			Point point = projection.toPixels(gp, null);
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_car);
			// The icon is shifted left by a third of its width and up by its full height, so its
			// lower edge sits on the point; a 60x90 icon at pixel (200, 300) is drawn at (180,
			// 210).
			canvas.drawBitmap(bmp, point.x - bmp.getWidth() / 3, point.y
					- bmp.getHeight(), null);
			super.draw(canvas, mapView, isShadow);
		}

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 停止车辆位置轮询
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	protected void onPause() {
		// The map manager is stopped while the screen is hidden and started again in onResume.
		if (app.mBMapMan != null) {
			app.mBMapMan.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (app.mBMapMan != null) {
			app.mBMapMan.start();
		}
		super.onResume();
	}
	DuduCarApplactin app = null;
}
