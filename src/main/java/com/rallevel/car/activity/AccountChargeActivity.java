/*
 * Shows the account top-up screen and starts a payment for the entered amount. onCreate fills the
 * amount, phone and text fields from the "data" extra and stored preferences, and each onResume
 * loads the balance on a background thread. Worker threads post results to the handler: 259
 * carries account info, 257 carries an order string, and 258 shows the shared error alert. The
 * charge button reads isZhifubao, which the two payment layouts set. It then opens
 * ZhifubaoPayActivity with a built URL, runs InitTask in test mode, or fetches an order that
 * payForUnion hands to the UnionPay plugin.
 */
package com.rallevel.car.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.car.entity.Account;
import com.rallevel.car.union.InitTask;
import com.rallevel.car.union.PayResultReceiver;
import com.rallevel.car.union.UPPayUtils;
import com.rallevel.car.util.ButtonClickListener;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.Common;
import com.rallevel.car.util.PreferenceUtil;
import com.unionpay.UPPayAssist.UPPayAssist;

public class AccountChargeActivity extends BaseActivity {

	private RelativeLayout zhiufubaoLayout = null;
	private RelativeLayout unionLayout = null;
	private Button chargeButton = null;
	PreferenceUtil util = null;
	private TextView remainValue = null;
	private EditText phoneNumber = null;
	private EditText chargeValue = null;
	
	private TextView chargeTitle = null;
	private TextView remainChargeTitle = null;
	private TextView remainChargeValue = null;
	
	ProgressDialog progressDialog;
	PayResultReceiver receiver = new PayResultReceiver();
	
	private TextView zhifubaoChoose = null;
	private TextView unionChoose = null;
	
	/**
	 * Holds the amount text from the last tap, kept in a field so the order thread can read it
	 * after onClick has returned.
	 */
	String value = "";

	/**
	 * Amount passed in the "data" extra. If it is zero, negative or absent, the stored
	 * "leastCharge" value is shown instead. An extra of 35.5 shows "35.5".
	 */
	double orderNeedMoney = 0;
	/**
	 * Selected payment path, true by default. The two layout listeners toggle it and the charge
	 * button reads it.
	 */
	boolean isZhifubao = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_charge);
		ButtonClickListener buttonClickListener = new ButtonClickListener(this, 1);
		buttonClickListener.setAllTitleBlack("帐户充值");
		util = new PreferenceUtil(this);
		remainValue = (TextView)this.findViewById(R.id.remain_value);
		phoneNumber = (EditText)this.findViewById(R.id.phone_number);
		chargeTitle = (TextView)this.findViewById(R.id.charge_title);
		chargeValue = (EditText)this.findViewById(R.id.charge_value);
		remainChargeTitle = (TextView)this.findViewById(R.id.recommand_title);
		remainChargeValue = (TextView)this.findViewById(R.id.post_note);
		zhifubaoChoose = (TextView)this.findViewById(R.id.zhifubao_choose);
		zhiufubaoLayout = (RelativeLayout)this.findViewById(R.id.zhifubao_layout);
		unionChoose = (TextView)this.findViewById(R.id.uinon_pay_choose);
		unionLayout = (RelativeLayout)this.findViewById(R.id.union_pay_layout);
		chargeButton = (Button)this.findViewById(R.id.charge_value_submit);
		orderNeedMoney = this.getIntent().getDoubleExtra("data", orderNeedMoney);
		if(orderNeedMoney <=0)
			chargeValue.setText(util.getValueByKey("leastCharge",""));
		else
			chargeValue.setText( String.valueOf(orderNeedMoney));
		phoneNumber.setText(util.getValueByKey("username", ""));
		chargeTitle.setText(util.getValueByKey("chargeTitle", ""));
		remainChargeTitle.setText(util.getValueByKey("recommandTitle", ""));
		remainChargeValue.setText(util.getValueByKey("recommandInfo", ""));
		setUiClick();
	}
	/**
	 * Created during construction, so it handles messages on the main thread even though the
	 * worker threads post them.
	 */
	private Handler handler = new Handler()
	{
	
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
				{
					case 257:
						// A null result from the network call is reposted as 258, so the same
						// error alert covers every failed request.
						if (msg.obj == null)
						{
							System.out.print("msg.obj=null");
							Message m = new Message();
							m.what = 258;
							this.sendMessage(m);
							return;
						}
						String orderInfo = (String) msg.obj;// 返回内容
						// An empty order string shows a no-data toast instead of starting the
						// plugin.
						if (orderInfo == null || orderInfo.length() <= 0)
						{
							Toast.makeText(AccountChargeActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
						}
						else
						{
							payForUnion(orderInfo);
						}
						break;
					case 258:
						Common.alert(getString(R.string.cuowu),AccountChargeActivity.this);
						break;
					case 259:
						if (msg.obj == null)
						{
							System.out.print("msg.obj=null");
							Message m = new Message();
							m.what = 258;
							this.sendMessage(m);
							return;
						}
						Account account = (Account) msg.obj;
						if (account != null)
						{
							// Only result "1" shows the remaining balance; any other result shows
							// the message sent with the account.
							if ("1".equals(account.getResult()))
							{
								String values = account.getMoneyRest();
								remainValue.setText(values);
							}
							else
							{
								Toast.makeText(AccountChargeActivity.this, account.getMsg(), Toast.LENGTH_SHORT).show();
							}
						}
						break;
						
				}
			super.handleMessage(msg);
		}
	
	};
	public void getAccountInfo()
	{
		// The dialog is shown before the thread starts, and the thread dismisses it after posting
		// its result.
		progressDialog=Common.getpd(AccountChargeActivity.this, getResources().getString(R.string.jiazaizhong), "获取帐户信息...");
		new Thread(){
			public void run(){
				Message m = new Message();
				m.what = 259;
				m.obj = CarNetUtil.getAccountInfo(util.getSessionId());
				handler.sendMessage(m);
				progressDialog.dismiss();
			}
		}.start();
		
	}
	public void setUiClick(){
		chargeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				value = chargeValue.getText().toString();
				// Blank input is rejected before parsing. Text such as "12a" fails in parseDouble
				// and gets the same toast.
				if(value == null || value.trim().length() <=0)
				{
					Toast.makeText(AccountChargeActivity.this,"请输入充值金额",Toast.LENGTH_SHORT).show();
					return;
				}
				double inputValue = 0;
				try
				{
					inputValue = Double.parseDouble(value);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
					Toast.makeText(AccountChargeActivity.this,"请输入充值金额",Toast.LENGTH_SHORT).show();
					return;
				}
				if(isZhifubao)
				{
					// The parsed double is appended, so input "50" reaches the URL as "50.0".
					String url = "http://www.carpay.example/alipaywap/charge?channel=alipay_android&money="+inputValue+"&telephone="+phoneNumber.getText().toString();
					Intent i = new Intent(AccountChargeActivity.this,ZhifubaoPayActivity.class);
					i.putExtra("data", url);
					startActivity(i);
				}
				else if (getIntent().getBooleanExtra(InitTask.USE_TEST_MODE, false))
				{
					// UnionPay's test mode: the PAA server's test order, then the plugin's test.
					new InitTask(AccountChargeActivity.this).execute(0);
				}
				else
				{
					progressDialog=Common.getpd(AccountChargeActivity.this, getResources().getString(R.string.jiazaizhong), "正在生成订单...");
					new Thread(){
						public void run(){
							Message m = new Message();
							m.what = 257;
							// Sends the raw typed text, not inputValue, so an input of "50" stays
							// "50".
							m.obj = CarNetUtil.getUppayOrder(value,util.getSessionId(),phoneNumber.getText().toString());
							handler.sendMessage(m);
							progressDialog.dismiss();
						}
					}.start();
				}
			}
		});
		// This listener and the union one act as a radio pair: each shows its own check mark and
		// hides the other.
		zhiufubaoLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				zhifubaoChoose.setVisibility(View.VISIBLE);
				unionChoose.setVisibility(View.GONE);
				isZhifubao = true;
			}
		});
		unionLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				zhifubaoChoose.setVisibility(View.GONE);
				unionChoose.setVisibility(View.VISIBLE);
				isZhifubao = false;
			}
		});
	}
	public void payForUnion(String orderInfo)
	{
		// 启动快捷支付服务
		int ret = UPPayAssist.startPay(this, "0001", "00000001", orderInfo);
		// On -1 the dialog asks whether to reinstall the plugin. Confirming calls
		// installUPPayPlugin, and cancelling does nothing. Any other return value is not handled
		// here.
		if (ret == -1)
		{
			// 弹出对话框
			DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (dialog instanceof AlertDialog)
					{
						UPPayAssist.installUPPayPlugin(AccountChargeActivity.this);
					}
				}
			};
			DialogInterface.OnClickListener ocl2 = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (dialog instanceof AlertDialog)
					{
					}
				}
			};
			String strMessage = "银联安全支付控件未被正确安装，检查并重新安装？";
			UPPayUtils.showAlertDlg(this, null, strMessage, "确定", ocl, "取消", ocl2);
			return;
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Listens for the plugin's payment result broadcast from onStart, and onDestroy
		// unregisters it.
		IntentFilter filter = new IntentFilter("com.unionpay.uppay.payResult");
		registerReceiver(receiver, filter);
	}
	@Override
	protected void onResume()
	{
		// The balance is reloaded on every resume, so returning from a payment screen shows the
		// updated value.
		getAccountInfo();
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
}
