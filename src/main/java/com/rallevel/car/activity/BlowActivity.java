/*
 * Screen shown while a RecordThread runs. When the thread posts what 1, the handler builds a
 * MyLocation from the start coordinates, car type and address, opens ConfirmOrderActivity with tag
 * "1" and finishes. Tapping the layout finishes without ordering. onStop pauses and drops the
 * thread, and onRestart starts a new one with the same handler.
 */
package com.rallevel.car.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rallevel.car.entity.MyLocation;
import com.rallevel.car.util.RecordThread;

public class BlowActivity extends Activity {
	private ImageView blowImage;
	private RecordThread rt;
	private RelativeLayout rl;
	private String carType = "";
	private String addressName;
	private int lat = 0;
	private int lng = 0;
	/**
	 * Created on the main thread, so startActivity and finish run there even though RecordThread
	 * posts the message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case 1:
				// Coordinates arrive as integer millionths of a degree, so 31230416 becomes
				// 31.230416.
				double x1 = lat / 1E6;
				double y1 = lng / 1E6;
				MyLocation lo = new MyLocation();
				lo.setStartLatitude(x1);
				lo.setStartLongitude(y1);
				lo.setCarType(carType);
				lo.setStartAddressName(addressName);
				Intent intent=new Intent();
				intent.setClass(BlowActivity.this, ConfirmOrderActivity.class);
				intent.putExtra("tag","1");
				intent.putExtra("data", lo);
				intent.putExtra("addressName", addressName);
				startActivity(intent);
				BlowActivity.this.finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.blow);
		blowImage = (ImageView) findViewById(R.id.blow_image);
		rl = (RelativeLayout) findViewById(R.id.blow_layout);
		
		Intent intent = getIntent();
		// A missing extra keeps the default of 0 for the coordinate.
		lat = intent.getIntExtra("lat", lat);
		lng = intent.getIntExtra("lng", lng);
		carType = intent.getStringExtra("carType");
		addressName = intent.getStringExtra("addressName");
		rt = new RecordThread(handler);
		rt.start();
		setUiClick();
	}

	public void setUiClick() {
		rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BlowActivity.this.finish();

			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pausing and clearing the thread means a repeated onStop does not pause it twice, and no
		// later message is expected from it; onRestart listens again with a new one.
		if (rt != null) {
			rt.pause();
			rt = null;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		rt = new RecordThread(handler);
		rt.start();
	}
}
