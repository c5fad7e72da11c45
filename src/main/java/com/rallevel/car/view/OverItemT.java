/*
 * Shows each car of a list as a tappable marker on a Baidu map, with a popup that shows a price
 * label for the tapped car's type. The constructor turns the cars into overlay items and then
 * calls populate, after which the map reads them through size and createItem. Tapping empty map
 * hides the popup. Dragging the map and releasing it reverse-geocodes the new centre and, on a
 * worker thread, computes a nearest-car text that the handler writes into the tip TextView on the
 * thread that built this overlay.
 */
package com.rallevel.car.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;
import com.rallevel.car.activity.DuduCarApplactin;
import com.rallevel.car.activity.R;
import com.rallevel.car.activity.SelectLoctionActivity;
import com.rallevel.car.entity.Car;
import com.rallevel.car.entity.MyLocation;
import com.rallevel.car.util.MapUtil;
import com.rallevel.car.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class OverItemT extends ItemizedOverlay<OverlayItem> {
	/**
	 * Items are kept in the same order as listCars, so an item index is also a car index in onTap.
	 */
	private List<OverlayItem>	GeoList		= new ArrayList<OverlayItem>();
	private Drawable			marker;
	private MapActivity			mContext;
	String						carType;
	TextView					txt;
	TextView					tipText;
	List<Car>					listCars;
	View						popView		= null;
	Canvas						can;
	MKSearch					search;
	String						sessionId;
	GeoPoint					clickPoint;
	GeoPoint					touchPoint	= null;
	static View					mPopView	= null;
	boolean						isTouch		= false;

	public OverItemT(Drawable marker, MapActivity context, List<Car> list, TextView tx, TextView tipText, MKSearch search, String typeStr, View pop) {

		super(boundCenterBottom(marker));

		this.marker = marker;
		this.mContext = context;
		this.txt = tx;
		PreferenceUtil preferenceUtil = new PreferenceUtil(context);
		sessionId = preferenceUtil.getSessionId();
		this.tipText = tipText;
		this.search = search;
		this.carType = typeStr;
		this.listCars = list;
		this.popView = pop;
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Car c = list.get(i);
				// Converts degrees to integer microdegrees, truncated; for example, 31.2304
				// becomes 31230400.
				GeoPoint p1 = new GeoPoint((int) (c.getLatitude() * 1E6), (int) (c.getLontitude() * 1E6));
				GeoList.add(new OverlayItem(p1, "", ""));
			}
		}
		// populate must follow the loop, since it reads size() and createItem() over the finished
		// GeoList.
		populate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {

		can = canvas;
		Projection projection = mapView.getProjection();
		// draw all the items that were sized in populate()
		for (int index = size() - 1; index >= 0; index--) { // 自后像前遍历，保证第一个在最上面
			OverlayItem overLayItem = getItem(index); // 得到给定索引的item
			String title = overLayItem.getTitle();
			// 把经纬度变为本地坐标
			Point point = projection.toPixels(overLayItem.getPoint(), null);
			// Each title starts 25 px right of and 20 px above its item's projected point.
			Paint paintText = new Paint();
			paintText.setColor(Color.BLACK);
			paintText.setTextSize(25);
			// 绘制文本
			canvas.drawText(title, point.x + 25, point.y - 20, paintText);

		}
		super.draw(canvas, mapView, shadow); // 调用父类方法
		boundCenterBottom(marker);
	}

	@Override
	protected OverlayItem createItem(int i) {
		return GeoList.get(i);
	}

	@Override
	public int size() {
		return GeoList.size();
	}

	@Override
	protected boolean onTap(int i) {

		setFocus(GeoList.get(i));
		// The popup is then re-anchored to the tapped point, bottom-centre aligned, inside the
		// activity's static map view.
		GeoPoint pt = GeoList.get(i).getPoint();
		// 底部居中对齐
		SelectLoctionActivity.mMapView.updateViewLayout(SelectLoctionActivity.mPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				pt, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

		TextView tx = (TextView) popView.findViewById(R.id.info_type_text);
		popView.setVisibility(View.VISIBLE);

		// Uses the same index i as GeoList, which holds because the constructor adds one item per
		// car, in order.
		Car car = listCars.get(i);
		DuduCarApplactin dudu = (DuduCarApplactin) mContext.getApplication();
		List<String> prices = dudu.getPrice();
		String price = "";
		// getPrice() holds the taxi label first and the dudu label second; type "2" is the dudu car.
		if ("2".equals(car.getType())) {
			price = prices.get(1);
		}else{
			price = prices.get(0);
		}
		tx.setText(price);
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// 如果不点在overlay上,执行此方法.可以在此处理mapView的点击事件. 非泡泡隐藏
		popView.setVisibility(View.GONE);
		return super.onTap(p, mapView);
	}

	@Override
	// 处理拖动事件
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		// The map centre is recorded while dragging and used on release.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// The centre is re-read on every move event, so the last value before release is the
			// one used.
			touchPoint = mapView.getMapCenter();
			isTouch = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (isTouch && touchPoint != null) {
				// The address lookup starts on its own thread, while the nearest-car text is
				// computed on another thread and posted back as 0x0101.
				OverItemT.this.reserseCode(touchPoint);
				// Converts E6 values back to degrees; for example, 39915000 becomes 39.915.
				double lat = touchPoint.getLatitudeE6() / 1E6;
				double lng = touchPoint.getLongitudeE6() / 1E6;
				final MyLocation ll = new MyLocation();
				ll.setStartLatitude(lat);
				ll.setStartLongitude(lng);

				new Thread() {
					public void run() {
						Message message = handler.obtainMessage();
						message.what = 0x0101;
						message.obj = MapUtil.getNearPointDistance(ll, listCars);
						handler.sendMessage(message);
					};
				}.start();

			}
		}
		return super.onTouchEvent(event, mapView);
	}

	private Handler	handler	= new Handler() {
								public void handleMessage(android.os.Message msg) {
									switch (msg.what) {
									case 0x0101:
										// A null result is re-posted to this handler as 0x0102,
										// which no case handles, so it only reaches
										// super.handleMessage.
										if (msg.obj == null) {
											System.out.print("msg.obj=null");
											Message mg = new Message();
											mg.what = 0x0102;
											sendMessage(mg);
											return;
										} else {
											// Runs on the handler's thread, so the TextView is
											// updated from the thread that created this overlay.
											tipText.setText((String) msg.obj);
										}

										break;
									case 0x0103:
										if (msg.obj == null) {
											System.out.print("msg.obj=null");
											Message mg = new Message();
											mg.what = 0x0102;
											sendMessage(mg);
											return;
										}
										break;
									}
									super.handleMessage(msg);
								};
							};

	public void reserseCode(final GeoPoint gp) {
		new Thread() {
			
			public void run() {
				// reverseGeocode runs off the calling thread, and its result is not returned here.
				search.reverseGeocode(gp);// 点的坐标转换成地址描述
			};
		}.start();

	}

}
