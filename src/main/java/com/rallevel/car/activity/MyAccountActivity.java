/*
 * Shows the stored phone number at once. On each resume it fetches the account on a worker thread
 * and hands the result to a main-thread handler as message 259. The handler writes both balances
 * when the result is "1", shows the server message otherwise, and alerts when no reply was parsed.
 * The two rows open the charge and order screens; returning from them resumes this screen, so the
 * balances are fetched again.
 */
package com.rallevel.car.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.car.entity.Account;
import com.rallevel.car.util.ButtonClickListener;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.Common;
import com.rallevel.car.util.PreferenceUtil;

/**
 * 我的账户: the phone, the balance and the reward balance; rows to Charge and to the order history.
 */
public class MyAccountActivity extends BaseActivity {
	/**
	 * Opened in onCreate, which runs before the first onResume reads the session id from it.
	 */
	PreferenceUtil util;
	ProgressDialog progressDialog;
	/**
	 * Looked up in onCreate; the handler writes the fetched balances into them.
	 */
	private TextView remainValue, rewardValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account);
		new ButtonClickListener(this, 1).setAllTitleBlack("我的账户");
		util = new PreferenceUtil(this);
		((TextView) findViewById(R.id.phone_number)).setText(util.getValueByKey("username", ""));
		remainValue = (TextView) findViewById(R.id.account_remain_value);
		rewardValue = (TextView) findViewById(R.id.free_get_rent);
		findViewById(R.id.charge_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyAccountActivity.this, AccountChargeActivity.class));
			}
		});
		findViewById(R.id.order_manager_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyAccountActivity.this, OrderManagerActivity.class));
			}
		});
	}

	/**
	 * Created on the main thread, so messages posted from the worker thread run here on the UI
	 * thread, where views may be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 259 carries the account info; a null one is a failed request.
			if (msg.what == 259) {
				Account account = (Account) msg.obj;
				if (account == null) {
					Common.alert(getString(R.string.cuowu), MyAccountActivity.this);
				} else if ("1".equals(account.getResult())) {
					remainValue.setText(account.getMoneyRest());
					rewardValue.setText(account.getMoneyRestReward());
				} else {
					Toast.makeText(MyAccountActivity.this, account.getMsg(), Toast.LENGTH_SHORT).show();
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onResume() {
		// On every resume, so the balance updates after a charge.
		progressDialog = Common.getpd(MyAccountActivity.this, getResources().getString(R.string.jiazaizhong), "获取帐户信息...");
		new Thread() {
			public void run() {
				Message m = new Message();
				m.what = 259;
				// A blocking network call, so it stays off the main thread. An empty session id is
				// sent when none is stored.
				m.obj = CarNetUtil.getAccountInfo(util.getSessionId());
				handler.sendMessage(m);
				progressDialog.dismiss();
			}
		}.start();
		super.onResume();
	}
}
