/*
 * Sends an order cancellation with a typed reason and acts on the server reply. The OK button
 * starts a worker thread that calls the cancel request with the order id from the intent, the
 * reason and the stored session id. The thread posts the reply to the main-thread handler as
 * message 257. The handler turns a null reply into message 258, which shows a generic error alert,
 * and otherwise checks the result code.
 */
package com.rallevel.car.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rallevel.car.entity.Response;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.Common;
import com.rallevel.car.util.PreferenceUtil;

public class CancelOrderActivity extends Activity {
	//上个页面传递的数据
	String orderId;
	EditText rejectReason;
	Button ok, cancle;
	PreferenceUtil util;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				if (msg.obj == null) {
					System.out.print("msg.obj=null");
					Message m = new Message();
					m.what = 258;
					this.sendMessage(m);
				} else {
					Response res = (Response) msg.obj;
					if (res != null) {
						// A result of "1" means the cancel was accepted: the user goes back to
						// SelectLoctionActivity, and CLEAR_TOP closes the activities stacked above
						// it. Any other result shows the server's message and stays on this
						// screen.
						if (res.getResult().equals("1")) {
							Toast.makeText(CancelOrderActivity.this, "退单成功", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(CancelOrderActivity.this, SelectLoctionActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							CancelOrderActivity.this.finish();
						} else {
							Toast.makeText(CancelOrderActivity.this, res.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			case 258:
				Common.alert(getString(R.string.cuowu), CancelOrderActivity.this);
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cacel_book);
		util = new PreferenceUtil(this);
		rejectReason = (EditText) findViewById(R.id.reject_order_reson);
		ok = (Button) findViewById(R.id.ok);
		cancle = (Button) findViewById(R.id.cancle);
		orderId = this.getIntent().getStringExtra("data");
		setUiClick();
	}

	public void setUiClick() {
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String reason = rejectReason.getText().toString();
				final ProgressDialog progressDialog = Common.getpd(CancelOrderActivity.this,
						getResources().getString(R.string.jiazaizhong), "退单申请中...");
				// The network call runs off the main thread and hands its reply to the handler,
				// which does the UI work.
				new Thread() {
					public void run() {
						Message m = new Message();
						m.what = 257;
						m.obj = CarNetUtil.cancleOrder(orderId, reason, util.getSessionId());
						handler.sendMessage(m);
						progressDialog.dismiss();
					};
				}.start();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
