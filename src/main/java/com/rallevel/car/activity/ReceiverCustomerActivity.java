/*
 * Takes the pickup place, its name and an optional booking time from the launching intent, and
 * collects a passenger name and phone. On submit it checks that both are non-empty, then requests
 * an order on a worker thread. The reply comes back as message 257 to a main-thread handler. On
 * result "1" the handler opens the success screen with the order id and closes this form;
 * otherwise it shows the server message, and it alerts when no reply was parsed.
 */
package com.rallevel.car.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.car.entity.MyLocation;
import com.rallevel.car.entity.Order;
import com.rallevel.car.util.ButtonClickListener;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.Common;
import com.rallevel.car.util.PreferenceUtil;

/**
 * A car for another person: the order is placed with the passenger's phone at the place from
 * BookCarActivity, now ("1") or at the booked "time" ("0").
 */
public class ReceiverCustomerActivity extends BaseActivity {
	private EditText customerName, customerPhone;
	MyLocation lo;
	String time;
	PreferenceUtil util;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receiver_customer);
		new ButtonClickListener(this, 1).setAllTitleBlack("帮他人叫车");
		util = new PreferenceUtil(this);
		Intent in = getIntent();
		lo = (MyLocation) in.getSerializableExtra("data");
		// A null time means no booking time was given; the time line then shows "马上用车" and the
		// request below picks its values from the same null check.
		time = in.getStringExtra("time");
		((TextView) findViewById(R.id.start_from_string)).setText(in.getCharSequenceExtra("addressName"));
		((TextView) findViewById(R.id.start_time_text)).setText(time == null ? "马上用车" : time);
		customerName = (EditText) findViewById(R.id.customer_name);
		customerPhone = (EditText) findViewById(R.id.customer_phone);
		findViewById(R.id.commit_order).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input of only spaces counts as empty, because trim runs first.
				if (customerName.getText().toString().trim().length() == 0) {
					Toast.makeText(ReceiverCustomerActivity.this, R.string.please_input_name, Toast.LENGTH_SHORT).show();
					return;
				}
				final String phone = customerPhone.getText().toString().trim();
				if (phone.length() == 0) {
					Toast.makeText(ReceiverCustomerActivity.this, R.string.please_input_phone, Toast.LENGTH_SHORT).show();
					return;
				}
				// Shown before the thread starts; the thread dismisses it after posting its
				// message.
				final ProgressDialog progressDialog = Common.getpd(ReceiverCustomerActivity.this, getResources().getString(R.string.jiazaizhong), "正在生成订单...");
				new Thread() {
					public void run() {
						Message m = new Message();
						m.what = 257;
						// Order type "1" now, "0" booked; use time "0", tail number "-1".
						m.obj = CarNetUtil.requestOder(lo, phone, time == null ? "1" : "0", "0", "-1", time == null ? "0" : time, "0", util.getSessionId());
						handler.sendMessage(m);
						progressDialog.dismiss();
					}
				}.start();
			}
		});
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 257 carries the new order; a null one is a failed request.
			if (msg.what == 257) {
				Order ord = (Order) msg.obj;
				if (ord == null) {
					Common.alert(getString(R.string.cuowu), ReceiverCustomerActivity.this);
				} else if ("1".equals(ord.getResult())) {
					Intent intent = new Intent(ReceiverCustomerActivity.this, CreateOrderSucceedActivity.class);
					intent.putExtra("data", ord.getId());
					startActivity(intent);
					// Finishing here means Back on the success screen does not return to this
					// filled form.
					finish();
				} else {
					Toast.makeText(ReceiverCustomerActivity.this, ord.getMsg(), Toast.LENGTH_SHORT).show();
				}
			}
			super.handleMessage(msg);
		}
	};
}
