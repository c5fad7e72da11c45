/*
 * Tracks a just-placed order until a driver takes it: onCreate queries the order state once, and
 * if no order record comes back a two-minute MyCount countdown starts along with DuduService's
 * timer. Replies from background network calls reach the UI through one Handler keyed by message
 * codes 257 to 261. The shared counter times, raised by every MyCount construction, decides
 * whether a finished countdown prompts for two more minutes, switches to manual dispatch with a
 * thirty-minute prompt, or does nothing. The refresh button asks DuduService for the latest order,
 * and StateReceiver, registered from onStart to onDestroy, closes the refresh dialog when a
 * "result_get_later_order" broadcast arrives.
 */
package com.rallevel.car.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.car.entity.MyLocation;
import com.rallevel.car.entity.MyOrders;
import com.rallevel.car.entity.Order;
import com.rallevel.car.service.DuduService;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.Common;
import com.rallevel.car.util.PreferenceUtil;

import java.util.List;

public class CreateOrderSucceedActivity extends BaseActivity {

	private Button backButton, rightButton, addTenMinutes, cancelOrder; // 左右添加返回按钮
	
	private TextView title, orderState, howToPost, autoCancel, remainTime ; // 自定义标题栏，订单状态,派单方式
	
	private TextView timeMinuteFirst, timeMinuteSeconds, timeSecondFirst, timeSecondSecond;
	
	
	
	private MyLocation location;
	private boolean isNow = false;
	
	/**
	 * The countdown on screen; the accepted, cancelled, add-ten and onDestroy paths cancel and
	 * clear it first, while the dialog's confirm button replaces one that has already finished.
	 */
	MyCount myC;
	
	/**
	 * onTick stores the latest remaining time here so adding ten minutes can extend it.
	 */
	long remainMillis;
	
	ProgressDialog pg;

	String ti = "";
	
	private final long oneMinute = 1000 * 60;
	private final long twoMinutes = oneMinute * 2;
	/**
	 * Holds 30 minutes (1,800,000 ms); used as the wait after the third prompt.
	 */
	private final long ThirtyMinutes = oneMinute * 30;
	private final long TenMinutes = oneMinute * 10;
	
	/**
	 * Starts at 1 and is raised by each MyCount constructor, so it counts countdowns created: 2
	 * after the first two-minute timer, 3 after the second, and higher after the thirty-minute one
	 * or any ten-minute extension.
	 */
	private int times = 1;
	
	/**
	 * Set by the refresh thread so StateReceiver shows its toast only once per refresh.
	 */
	boolean isShow = false;
	
	StateReceiver sr = new StateReceiver();
	
	
	PreferenceUtil util;
	
	/**
	 * Dispatch mode shown in howToPost; switched to manual dispatch at the third prompt and to
	 * system cancellation once the order state reaches 10 or more.
	 */
	private String postOrder = "系统派单";
	
	String orderId = "";
	
	/**
	 * Status text; replaced by the driver-accepted text when state 2 is seen, and shown again
	 * while the order is still waiting.
	 */
	String defaultString = "正在为你安排订单中";
	
	/*
	 * orderState
	 * 2(有司机接单) ;10及以上(订单已取消)
	 */
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_order_succeed);
		util = new PreferenceUtil(this);
		  title = (TextView) findViewById(R.id.titletext);
		  title.setText("下单成功");
		  backButton = (Button) findViewById(R.id.black);
		  // The order id passed in as "data"; every server request and service intent on this
		  // screen carries it.
		  orderId = getIntent().getStringExtra("data");

		  rightButton = (Button) findViewById(R.id.right_button);
		  rightButton.setText("刷新");

	    	rightButton.setVisibility(View.VISIBLE);
	    	
	    	orderState = (TextView) findViewById(R.id.car_price);
	    	
	    	howToPost = (TextView) findViewById(R.id.receive_time);
	    	autoCancel = (TextView) findViewById(R.id.auto_cancel);
	    	remainTime = (TextView) findViewById(R.id.remain_time);
	    	addTenMinutes = (Button) findViewById(R.id.add_ten_minitues);
	    	// Kept hidden until the third countdown prompt (times == 3), and hidden again if the
	    	// order is cancelled.
	    	addTenMinutes.setVisibility(View.GONE);
	    	
	    	timeMinuteFirst = (TextView) findViewById(R.id.time_minutes_first);
	    	timeMinuteSeconds = (TextView) findViewById(R.id.time_minutes_second);
	    	timeSecondFirst = (TextView) findViewById(R.id.time_second_first);
	    	timeSecondSecond = (TextView) findViewById(R.id.time_second_second);
	    	
	    	cancelOrder = (Button) findViewById(R.id.cancel_order);
		  
		 
		  setUiClick();
		  // Initial status query; its reply arrives as message 257, which may start the first
		  // countdown.
		  getOrederSatate(257);
	  }
	 /*
	  * 为UI上的控件设置点击事件
	  */
	 public void setUiClick(){
		 // Opens the cancellation screen for this order without stopping the countdown.
		 cancelOrder.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateOrderSucceedActivity.this, CancelOrderActivity.class);
				intent.putExtra("data", orderId);
				startActivity(intent);
			}
		});
		 rightButton.setOnClickListener(new OnClickListener() {
		   
		   @Override
		   public void onClick(View v) {
		    // Stored in the field pg rather than a local because StateReceiver dismisses it when
		    // the broadcast arrives; the other two progress dialogs are locals closed by their own
		    // threads.
		    pg = Common.getpd(CreateOrderSucceedActivity.this, getResources().getString(R.string.jiazaizhong), "正在获取订单最新状态......");
		    

		    	// The thread only posts message 261, which starts DuduService from the main
		    	// thread, then raises isShow for the receiver's toast.
		    	Thread t = new Thread() {
				    		public void run() {
				    			Message m = new Message();
				    			m.what = 261;
				    			handler.sendMessage(m);
				    			isShow = true;
				    		}
				    	};
				    	t.start();
		   	    
		   }
		  });
		 addTenMinutes.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					 final ProgressDialog pg = Common.getpd(CreateOrderSucceedActivity.this, getResources().getString(R.string.jiazaizhong), "正在向服务器请求增加10分钟...");
					  
					  Thread t = new Thread() {
					   					   public void run() {
					    Message m = new Message();
					    m.what = 260;

					    // Runs on the worker thread; case 260 compares the reply with "1", and a
					    // null reply is shown as the error alert.
					    m.obj = CarNetUtil.addTenMinutes(orderId, util.getSessionId());
					    handler.sendMessage(m);
					    pg.dismiss();
					   }
					  };
					  t.start();  
				
				}
			});
		 backButton.setOnClickListener(new OnClickListener() {
		   
		   @Override
		   public void onClick(View v) {
		    toMainPage();
		   }
		  });
	 }
	 
	 
	 /**
	  * Fetches the order's latest record on a worker thread and posts it to handler under the
	  * given code, so the caller picks which case handles the reply; only 257 is used here.
	  */
	 public void getOrederSatate(final int code){
		 final ProgressDialog pg = Common.getpd(CreateOrderSucceedActivity.this, getResources().getString(R.string.jiazaizhong), "正在获取订单最新状态...");
	       
	       Thread t = new Thread() {
	       public void run() {
	        Message m = new Message();
	        m.what = code;
	        
	        m.obj = CarNetUtil.getChangeOrders(orderId,util.getSessionId());
	        handler.sendMessage(m);
	        pg.dismiss();
	       }
	      };
	        t.start();   
	 }
	 
	 /*
	  * 询问是否继续等待：确认则按给定时长重新倒计时，取消则进入取消订单页面
	  */
	 public void showDialog(final long time){
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("是否继续等待？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							
							
							// The new MyCount raises times, so each confirm moves the prompt
							// sequence one step on.
							myC = new MyCount(time, 1000);
							myC.start();
							
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							
							if (myC != null) {
								myC.cancel();
								myC = null;
							}
							Intent intent = new Intent(CreateOrderSucceedActivity.this, CancelOrderActivity.class);
							intent.putExtra("data", orderId);
							startActivity(intent);
							
						}

					});
			builder.create().show();
	 }
	 
	 /**
	  * Runs on the main thread: 257 order status, 258 error alert, 259 countdown finished, 260
	  * add-ten reply, 261 refresh request.
	  */
	 @SuppressLint("HandlerLeak")
	 private Handler handler = new Handler() {
		  public void handleMessage(android.os.Message msg) {
		   
		   switch (msg.what) {
		   case 257:
			   // A null reply is re-posted as 258 so the error alert is shown.
			   if (msg.obj == null) {
				System.out.print("msg.obj=null");
				Message message = new Message();
				message.what = 258;
				sendMessage(message);
			} else {
				MyOrders ord = (MyOrders)msg.obj;
				if(ord != null){
					// Only result "1" is inspected further; any other result shows the server's
					// message as a toast.
					if(ord.getResult().equals("1")){
						List<Order> orders = ord.getOrders();
						if(orders != null && orders.size() > 0){
							// Only the first order in the list is checked; states other than 2 or
							// 10 and above change nothing on screen.
							Order order = orders.get(0);
							int orderStates = order.getState();
							if(orderStates == 2){
								defaultString = "已经有司机接单";
								orderState.setText(defaultString);
								if(myC != null){
									myC.cancel();
									myC = null;
								}
							}else if(orderStates >= 10){
								postOrder = "系统取消订单";
								howToPost.setText(postOrder);
								addTenMinutes.setVisibility(View.GONE);
								if(myC != null){
									myC.cancel();
									myC = null;
								}
							}
						}else {//如果没有查询到满足条件的订单信息，证明该订单还没有被处理，继续等待处理
							orderState.setText(defaultString);
							
							howToPost.setText(postOrder);
							
							
							// First countdown: two minutes, taking times from 1 to 2; DuduService
							// is asked to start its own timer for the same order.
							myC = new MyCount(twoMinutes, 1000);
							myC.start();
							Intent inten = new Intent(CreateOrderSucceedActivity.this, DuduService.class);
							inten.setAction("start_timer");
							inten.putExtra("data", orderId);
							startService(inten);
						}
					}else {
						Toast.makeText(CreateOrderSucceedActivity.this, ord.getMsg(), Toast.LENGTH_SHORT).show();
					}
				}
			}
			  break;
		   case 258:
			   Common.alert(getString(R.string.cuowu), CreateOrderSucceedActivity.this);
			   break;
		   // Once the server accepts ("1"), restarts the countdown from the remaining time plus ten
		   // minutes. For example, 180,000 ms left becomes 780,000 ms.
		   case 260:
			   if (msg.obj == null) {
				   sendEmptyMessage(258);
			   } else if ("1".equals(msg.obj)) {
				   // 已经成功增加10分钟
				   if(myC != null){
					   myC.cancel();
					   myC = null;
				   }
				   myC = new MyCount(remainMillis + TenMinutes, 1000);
				   myC.start();

				Toast.makeText(CreateOrderSucceedActivity.this, "您已成功增加十分钟倒计时", Toast.LENGTH_SHORT).show();
			   } else {
				Toast.makeText(CreateOrderSucceedActivity.this, "增加十分钟失败", Toast.LENGTH_SHORT).show();
			   }
			   break;
		   // Nothing comes back to this handler; StateReceiver waits for the
		   // "result_get_later_order" broadcast instead.
		   case 261:

			   Intent inten = new Intent(CreateOrderSucceedActivity.this, DuduService.class);
			   inten.setAction("get_later_order");
			   inten.putExtra("data", orderId);
			   startService(inten);

			   break;
		   // Sequence: the first timer ends at times 2, giving another 2-minute prompt. The second
		   // ends at times 3, switching to manual dispatch with a 30-minute prompt and the
		   // add-ten-minutes button. After that, onFinish sends nothing.
		   case 259:
			   System.out.println("times==>" + times);
			   // times is 2 after the first countdown and 3 after the second; larger values are
			   // already filtered out by onFinish.
			   if(times < 3){
				   showDialog(twoMinutes);
				   howToPost.setText(postOrder);
			   } else if(times == 3){
				   postOrder = "人工派单";
				   howToPost.setText(postOrder);
				   showDialog(ThirtyMinutes);
				   addTenMinutes.setVisibility(View.VISIBLE);
			   }
			   
		    break;
		   default:
		    break;
		   }
		   super.handleMessage(msg);
		  }
	 	};
	 
	 /**
	  * Countdown whose ticks write the remaining time as the four digits of mm:ss and whose end
	  * posts 259 while times is 3 or less; constructing one raises times even if it is never
	  * started.
	  */
	 class MyCount extends CountDownTimer {
		    /**
		     * 
		     * @param millisInFuture
		     *            The number of millis in the future from the call to
		     *            {@link #start()} until the countdown is done and
		     *            {@link #onFinish()} is called.
		     * @param countDownInterval
		     *            The interval along the way to receive
		     *            {@link #onTick(long)} callbacks.
		     */

		    private long remain;

		    public MyCount(long millisInFuture, long countDownInterval) {
					super(millisInFuture, countDownInterval);
					remain = millisInFuture;
					times ++;
			}

		    @Override
		    public void onFinish() {
		    	
		    	// After the thirty-minute countdown times is 4 or more, so its end posts nothing.
		    	if(times <= 3){
		    		Message m = new Message();
			        m.what = 259;
			        handler.sendMessage(m);
		    	}

		    }

		    @Override
		    public void onTick(long millisUntilFinished) {
		    	// Saved for case 260, which extends from this value; it trails the real remainder
		    	// by up to one tick.
		    	remainMillis = millisUntilFinished;
		    	
		    	// Splits whole seconds into digits: 1,799,000 ms is 1799 s, so f = 2, s = 29 % 10
		    	// = 9, t = 59 / 10 = 5 and forth = 9, shown as 29:59; from 6000 s (100 minutes) f
		    	// has two digits.
		    	long leftSecond = millisUntilFinished/1000;
		        
		        long f = leftSecond / 600;
		        long s = (leftSecond / 60) % 10;
		        long t = (leftSecond % 60)/10;
		        long forth = leftSecond % 60 % 10;
		        timeMinuteFirst.setText(String.valueOf(f));
		        timeMinuteSeconds.setText(String.valueOf(s));
		        timeSecondFirst.setText(String.valueOf(t));
		        timeSecondSecond.setText(String.valueOf(forth));
		    }
		    
		}
	 @Override
		 /**
		  * 手机的返回按钮单独设置
		  */
		   public boolean onKeyDown(int keyCode,KeyEvent event) {
		    // Only the first event of a key repeat opens the main page; the event is then passed
		    // on to the default handling.
		    if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
		    	toMainPage();
		    }
		    return super.onKeyDown(keyCode, event);
		  }
	 
	 public void toMainPage(){
		    Intent intent = new Intent(CreateOrderSucceedActivity.this, SelectLoctionActivity.class);
		    // CLEAR_TOP returns to an existing SelectLoctionActivity in the task, finishing
		    // everything above it including this screen, instead of stacking a new copy.
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
	 }
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with unregisterReceiver in onDestroy, so a refresh reply can arrive while the
		// countdown runs.
		registerReceiver(sr, new IntentFilter("result_get_later_order"));
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops ticks and onFinish from touching views after the screen is gone.
		if(myC != null){
			myC.cancel();
			myC = null;
		}
		unregisterReceiver(sr);
	}
	
	
	/**
	 * Closes the refresh progress dialog on a "result_get_later_order" broadcast and shows one
	 * toast if the refresh button set isShow.
	 */
	public class StateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			//关闭进度条
			if(pg != null){
				pg.dismiss();
			}
			if(isShow){
				Toast.makeText(CreateOrderSucceedActivity.this, "正在获取最新状态…", Toast.LENGTH_SHORT).show();
				isShow = false;
			}
		}
	    
	}
	
}
