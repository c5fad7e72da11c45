/*
 * Shows the assigned driver relative to the user on a Baidu map. onCreate starts the shared
 * BMapManager, hooks locationListener to the user's position and, when a driver id came in as
 * "data", polls CarNetUtil every ten seconds on a Timer thread. Each poll is posted to the
 * main-thread handler as message 259, which places the car marker only once a user fix is stored
 * in loca. Both markers are MyCurrentLocationOverlay instances in the map's overlay list, replaced
 * rather than moved. onPause and onResume stop and restart the map manager and location updates,
 * and onDestroy cancels the timer.
 */
package com.rallevel.car.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;
import com.rallevel.car.entity.Car;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.Common;
import com.rallevel.car.util.MapUtil;
import com.rallevel.car.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DriverPositioinActivity extends MapActivity{
	
	private Button back;
	private TextView title;
	
	private String driverId;
	/**
	 * Latest user fix; null until the first location arrives, and setNewMapCenetre draws nothing
	 * while it is null.
	 */
	Location loca;
	
	PreferenceUtil util;
	
	DuduCarApplactin app = null;
	private MKLocationManager locationManager = null;
	MapController mMapController;
	MapView mMapView;
	private Timer timer = null;
	private TimerTask task;
	/**
	 * Poll period in ms: 10,000, so a new car position every 10 s after the first 5 s delay.
	 */
	private int pollPeriod = 1000 * 10;
	/**
	 * carOverlay marks the driver and clOverlay the user; each is removed from overlays before its
	 * replacement is added.
	 */
	MyCurrentLocationOverlay carOverlay;
	MyCurrentLocationOverlay clOverlay;
	
	//存放地图overlay的集合
	List<Overlay> overlays;
	
	private LocationListener locationListener = new LocationListener() {
		  public void onLocationChanged(Location location) {
		   if (location != null) {
			   loca = location;
		    double lat = location.getLatitude();
		    double lng = location.getLongitude();
		    // GeoPoint takes microdegrees: a latitude of 39.915 becomes 39915000.
		    GeoPoint geoPoint = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
		    // The old marker goes first so only one user marker stays on the map; if the
		    // controller is null it is removed and not redrawn.
		    removeOverlay(clOverlay);
		    
		    if (mMapController != null) {
		     mMapController.setZoom(20);
		     // 以动画的方式移动到当前位置
		     mMapController.animateTo(geoPoint);
		     // 设置地图中心为当前位置
		     mMapController.setCenter(geoPoint);
		     
		     Bitmap bb = BitmapFactory.decodeResource(getResources(), R.drawable.ico_man);
		     clOverlay = new MyCurrentLocationOverlay(bb, lng, lat);
		     overlays.add(clOverlay);
		    }
		   }
		  }
		 };
	/**
	 * Main-thread side of the poll: 259 carries a Car reply, 258 shows the error alert.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		  public void handleMessage(android.os.Message msg) {
		   switch (msg.what) {
		   case 258:
			   // A fetch still running when the screen closed posts here after onDestroy.
			   if (!isFinishing()) {
				   Common.alert(getString(R.string.cuowu), DriverPositioinActivity.this);
			   }
			  break;
		   case 259:
			   if (msg.obj == null) {
				System.out.print("msg.obj=null");
				Message message = new Message();
				message.what = 258;
				sendMessage(message);
			} else {
				Car car = (Car)msg.obj;
				
				if(car!=null){
					// Only result "1" moves the markers; a car that is not valid is still placed,
					// and its message replaces the title.
					if("1".equals(car.getResult())){
						setNewMapCenetre(car,loca);
						if(!car.isValid()){
							title.setText(car.getMsg());
						}
					}
				}
			}
		   	break;
		    
		   default:
		    break;
		   }
		   super.handleMessage(msg);
		  }
		 };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.driver_position);
		util = new PreferenceUtil(this);
		
		mMapView = (MapView) findViewById(R.id.driver_map);
		
		back = (Button) findViewById(R.id.left_button);
		back.setText("返回");
		title = (TextView) findViewById(R.id.main_title);
		title.setText("司机位置");
		
		app = (DuduCarApplactin) this.getApplication();

		  // The map manager is kept on the application object and created with the API key only
		  // while still null, then started on every create.
		  if (app.mBMapMan == null) {
		   app.mBMapMan = new BMapManager(getApplication());
		   app.mBMapMan.init(getString(R.string.api_key),
		     new DuduCarApplactin.MyGeneralListener());
		  }
		  app.mBMapMan.start();
		  // 如果使用地图SDK，请初始化地图Activity
		  super.initMapActivity(app.mBMapMan);
		  mMapController = mMapView.getController(); // 得到mMapView的控制权,可以用它控制和驱动平移和缩放
		  mMapView.setBuiltInZoomControls(true); // 设置启用内置的缩放控件

		  mMapController.setZoom(10);
		  locationManager = app.mBMapMan.getLocationManager();
		  
		  driverId = getIntent().getStringExtra("data");
		  app.toMyLocation(locationListener);
		  
		  overlays = mMapView.getOverlays();
		  
		  // Polling starts only when a non-empty driver id was passed.
		  if(driverId != null && driverId.length() > 0){
			  getCurrentCarLocation(driverId);
		  }
		  
		  back.setOnClickListener(new OnClickListener() {
		   
		   @Override
		   public void onClick(View v) {
		    finish();
		   }
		  });
	}
	
	public void getCurrentCarLocation(final String driverId){
		
		if(timer==null)
		  {
		     timer = new Timer();
		  }
		
		// Runs on the Timer's own thread, so the network call stays off the main thread; the
		// result goes through handler to reach the views.
		task = new TimerTask() {
		     
		      public void run() {
		           
		    	  Message message = new Message();   
			      message.what = 259;   
			      
			      message.obj=CarNetUtil.getCurrentCarPosition(driverId,util.getSessionId());
			      handler.sendMessage(message);    
		      }  
		};
		 
		  if(timer != null){
		     // First run after 5,000 ms, then every pollPeriod.
		     timer.schedule(task, 5000, pollPeriod);
		  }
	    
	}
	
	@Override
	  protected boolean isRouteDisplayed() {
	   return false;
	  }
	
	@Override
	  protected void onPause() {
	   super.onPause();
	   // Location updates and the shared map manager are paused while the screen is hidden;
	   // onResume restarts both.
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
	   if (app.mBMapMan != null) {
	    app.mBMapMan.start();
	   }
	   // onPause removed the location updates; ask for them again.
	   if (locationManager != null) {
	    locationManager.requestLocationUpdates(locationListener);
	   }
	  }
	 
	  @Override
	  protected void onDestroy() {
		  // Cancelling stops future fetches; a fetch already running still posts its result, but
		  // the handler then shows no alert.
		  if(timer != null){
				timer.cancel();
			}
			if(task != null){
				task = null;
			}
	   super.onDestroy();

	  }
	  
	  
	  public void setNewMapCenetre(Car car, Location location) {
		   if (car != null && location!=null) {
			     List<GeoPoint> points = new ArrayList<GeoPoint>();
			     double carLat = car.getLatitude();
			     double carLng = car.getLontitude();
			     
			     // A car latitude of 0 or less is treated as no position and nothing is drawn.
			     if(carLat > 0){
			    	 double myLat = location.getLatitude();
				     double myLng = location.getLongitude();
				     
				    //创建司机的GeoPoint
				     GeoPoint geoPoint = new GeoPoint((int) (carLat * 1E6),(int) (carLng * 1E6));
				     
				     GeoPoint geoPoint1 = new GeoPoint((int) (myLat * 1E6),(int) (myLng * 1E6));
				     
				     points.add(geoPoint);
				     points.add(geoPoint1);
				     
				     MapUtil.countAllPoints(points, mMapController, null);
				     
				     // Replaces the car marker instead of moving it, so one car icon remains after
				     // each poll.
				     removeOverlay(carOverlay);	
				 	 
				     Bitmap bb = BitmapFactory.decodeResource(getResources(), R.drawable.small_car);
				     
				     // The constructor takes longitude before latitude.
				     carOverlay = new MyCurrentLocationOverlay(bb, car.getLontitude(), car.getLatitude());
				     
				     overlays.add(carOverlay);
				    
			     }
			   
			   } else {
			    System.out.println("car or location is null");
			   }
			 }
	  
	  // 从地图上移除指定的叠加物
	  private void removeOverlay(MyCurrentLocationOverlay overlay) {
		  // The null and membership checks let callers pass a marker that was never added.
		  if (overlay != null && overlays.contains(overlay)) {
			  overlays.remove(overlay);
		  }
	  }
	  
	  //自定义叠加物，当前位置移动
		 class MyCurrentLocationOverlay extends Overlay {
		  /**
		   * Position is kept in degrees and converted to a GeoPoint on each draw.
		   */
		  private double lat;
		  private double lng;
		  private final int mRadius = 20;
		  private Bitmap bmp;
		  public MyCurrentLocationOverlay(Bitmap bb, double longitude, double latitude) {
		   lat = latitude;
		   lng = longitude;
		   this.bmp = bb;
		   
		  }
		 
		  @Override
		  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		   Projection projection = mapView.getProjection();
		   // Draws only on the non-shadow pass, so the bitmap appears once per frame.
		   if (shadow == false) {
		    // 将GeoPoint转换为Point
		    GeoPoint geoPoint = new GeoPoint((int) (lat * 1E6),(int) (lng * 1E6));
		    Point point = new Point();
		    projection.toPixels(geoPoint, point);
		    
		    Paint paint = new Paint();
		    paint.setARGB(250, 255, 0, 0);
		    paint.setAntiAlias(true);// 设置画笔的锯齿效果
		    paint.setFakeBoldText(true);// 设置是否为粗体文字
		    
		    Paint backPaint = new Paint();
		    backPaint.setColor(Color.BLUE);
		    backPaint.setAntiAlias(true);
		    backPaint.setAlpha(80);
		    
		    // The bitmap's top-left sits mRadius / 2 = 10 px left of the point at the point's y,
		    // so a point at (300, 500) draws the image from (290, 500) downward.
		    canvas.drawBitmap(bmp, point.x - mRadius / 2, point.y, null);
		   }
		   super.draw(canvas, mapView, shadow);
		  }
		 }
		}
