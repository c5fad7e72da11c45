/*
 * Application object that starts the Baidu map manager once per process, keeps a static reference
 * to itself for the nested SDK listener, and builds price strings from stored preferences.
 * onCreate sets the static instance, initializes the map manager with the API key and general
 * listener, and then creates the PreferenceUtil that getPrice reads. toMyLocation needs onCreate
 * to have run, because it dereferences the manager. onTerminate destroys the manager and clears
 * the field.
 */
package com.rallevel.car.activity;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKGeneralListener;
import com.rallevel.car.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class DuduCarApplactin extends Application{
	PreferenceUtil util;
	static DuduCarApplactin duduApp;
	BMapManager mBMapMan=null;
	private String rentCarStartPrice;
	private String rentCarKiloPrice;
	private String middleGradePrice;
	private String middleGradeKiloPrice;
	private String allPrice;
	private String rentCarAll;
	private String middleGradeAll;
	
	private static final String douHao="，";
	private static final String maoHao="：";
	private static final String unit="元/公里";
	private static final String yuan="元";
	private static final String startContent="起步价";
	private static final String fenGe="-";
	
	/**
	 * Starts true and is cleared only by onGetPermissionState when the SDK reports error 300.
	 */
	boolean m_bKeyRight = true;
	
	@Override
	public void onCreate(){
		Log.v("BMapApiDemoApp", "onCreate");
		// Set before init because MyGeneralListener reaches the app only through this static
		// field, so it must be ready in case the SDK calls back during or after initialization.
		duduApp=this;
		mBMapMan=new BMapManager(this);
		boolean isSuccess=mBMapMan.init(getString(R.string.api_key),new MyGeneralListener());
		if(isSuccess){
			mBMapMan.getLocationManager().setNotifyInternal(0, 0);
		}
		util=new PreferenceUtil(DuduCarApplactin.this);
		super.onCreate();
	}
	
	@Override
	public void onTerminate() {
		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}
		super.onTerminate();
	}

	public void toMyLocation(LocationListener ll){
		System.out.println("is location<<<<<<<>>>>>>>>>>>>>>");
		if(mBMapMan.getLocationManager()!=null){
			// provider 0: GPS, provider 1: network
			if(mBMapMan.getLocationManager().enableProvider(0)
				||	mBMapMan.getLocationManager().enableProvider(1)){
				mBMapMan.getLocationManager().requestLocationUpdates(ll);
			}
		}
	}

	// 常用事件监听，用来处理通常的网络错误，授权验证错误等
	static class MyGeneralListener implements MKGeneralListener {
		
		@Override
		public void onGetNetworkState(int iError) {
			Log.d("MyGeneralListener", "onGetNetworkState error is "+ iError);
			Toast.makeText(duduApp.getApplicationContext(),
					"您的网络出错啦！",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.d("MyGeneralListener", "onGetPermissionState error is "+ iError);
			// 300: 授权Key被拒绝
			if (iError ==  300) {
				// 授权Key错误：
				Toast.makeText(duduApp.getApplicationContext(), 
						"请在BMapApiDemoApp.java文件输入正确的授权Key！",
						Toast.LENGTH_LONG).show();
				duduApp.m_bKeyRight = false;
			}
		}
	}


	/**
	 * Reads the four prices with an empty-string default and returns two lines, the taxi line
	 * first and then the duducar line. For example, a taxi start price of "10" and a per-kilometer
	 * price of "2" give "起步价10元，2元/公里", while missing keys give "起步价元，元/公里".
	 */
	public List<String> getPrice(){
		List<String> strs=new ArrayList<String>();
		rentCarStartPrice=util.getValueByKey("taxiStartPrice", "");
		rentCarKiloPrice=util.getValueByKey("taxiKilometerPrice", "");
		middleGradePrice=util.getValueByKey("duducarStartPrice", "");
		middleGradeKiloPrice=util.getValueByKey("duducarKilometerPrice", "");
		allPrice=startContent+rentCarStartPrice+fenGe+middleGradePrice+yuan+douHao+rentCarKiloPrice+fenGe+middleGradeKiloPrice+unit;
		rentCarAll=startContent+rentCarStartPrice+yuan+douHao+rentCarKiloPrice+unit;
		middleGradeAll=startContent+middleGradePrice+yuan+douHao+middleGradeKiloPrice+unit;
		strs.add(rentCarAll);
		strs.add(middleGradeAll);
		return strs;
	}
	
}
