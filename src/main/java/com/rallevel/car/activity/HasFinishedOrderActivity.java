/*
 * Shows one order passed in the intent extra "data", refreshes it from the server, and lets the
 * user rate or call the driver, cancel, or open related screens. onCreate binds the views and
 * titles the screen from the order's state. getOrederSatate then runs CarNetUtil.getOrderMsgDetail
 * on a worker thread and posts the result to handler, which runs on the main thread. handler fills
 * the latest-orders list through OrderManagerAdapter, swaps in the server's order and calls initUi
 * to fill the detail views. Rating follows the same path: evendateDeriver posts RATING, and any
 * null network result is re-posted as NETERROR to show an alert.
 */
package com.rallevel.car.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.car.entity.MyOrders;
import com.rallevel.car.entity.Order;
import com.rallevel.car.entity.Response;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.Common;
import com.rallevel.car.util.PreferenceUtil;

import java.util.List;

/**
 * 完成的订单信息
 */
public class HasFinishedOrderActivity extends BaseActivity {
	/**
	 * Message codes shared by the worker threads and handler; each must be distinct so that
	 * handleMessage picks the right branch.
	 */
	private static final int ORDER_MESSAGE_RESULT = 257;
	private static final int NETERROR = 258;
	private static final int RATING = 259;
	/**
	 * 订单
	 */	
	private Order order;
	/**
	 * 订单列表
	 */	
	MyOrders myOrder;
	/**
	 * 标题
	 */	
	private TextView title;
	/**
	 * 返回按钮
	 */	
	private Button back;
	/**
	 * 取消按钮
	 */	
	private Button cancelOrder;
	/**
	 * 包含订单父子订单的布局
	 */	
	private LinearLayout subLayout;
	/**
	 * 上午
	 */	
	private TextView morning;
	
	/**
	 * 下午
	 */	
	private TextView afterNoon;
	/**
	 * 司机的评分
	 */	
	private TextView evaluateDriver;
	/**
	 * 司机成交率
	 */	
	private TextView salesRate;
	/**
	 * 车型
	 */	
	private TextView carBrand;
	/**
	 * 车牌号
	 */	
	private TextView carNo;
	/**
	 * 呼叫司机
	 */	
	private Button callDriver;
	
	/**
	 * 看看显示评论的布局，若已经有评论，则不显示司机评价这一块
	 */	
	private LinearLayout driverEvaluateLayout;
	
	private Button goodEvaluate;
	
	private Button badEvaluate;
	/**
	 * 司机违约点击预约取消按钮
	 */	
	private Button breakPromise;
	
	private LinearLayout latestORderLayout;
	/**
	 * 最新的订单列表
	 */	
	private ListView latestOrders;
	
	/**
	 * Created only when the refresh returns a non-empty order list; it stays null otherwise.
	 */
	OrderManagerAdapter adapter;
	
	private Button lookAllOrder;
	
	private TextView lookDriverPosition;
	
	private Button callCustomer;
	
	/**
	 * Supplies the session id sent with both server calls on this screen.
	 */
	PreferenceUtil util;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.has_finished_order);
		title=(TextView)findViewById(R.id.titletext);
		back=(Button)findViewById(R.id.back);
		cancelOrder=(Button)findViewById(R.id.cacel_button);
		
		subLayout=(LinearLayout)findViewById(R.id.sub_order_layout);
		morning=(TextView)findViewById(R.id.morning);
		afterNoon=(TextView)findViewById(R.id.afternoon);
		evaluateDriver=(TextView)findViewById(R.id.driver_grade);
		salesRate=(TextView)findViewById(R.id.sale_rate);
		carBrand=(TextView)findViewById(R.id.order_car_type);
		carNo=(TextView)findViewById(R.id.order_car_no);
		callDriver=(Button)findViewById(R.id.call_driver);
		goodEvaluate=(Button)findViewById(R.id.good_evaluate);
		badEvaluate=(Button)findViewById(R.id.bad_evaluate);
		breakPromise=(Button)findViewById(R.id.break_promise);
		driverEvaluateLayout=(LinearLayout)findViewById(R.id.order_rate_layout);
		latestOrders=(ListView)findViewById(R.id.latest_orders);
		latestORderLayout=(LinearLayout)findViewById(R.id.latest_order_layout);
		lookAllOrder=(Button)findViewById(R.id.look_all_orders);
		lookDriverPosition=(TextView)findViewById(R.id.look_driver_position);
		callCustomer=(Button)findViewById(R.id.call_customer_service);
		util=new PreferenceUtil(HasFinishedOrderActivity.this);
		// The extra must hold an Order. Its state gives the title, which is not updated after the
		// refresh replaces the order.
		order = (Order) getIntent().getSerializableExtra("data");
		title.setText(order.getStateString(order.getState()));
		getOrederSatate();
		// Listeners are attached before the refresh returns. They read the order field at click
		// time, so after initUi swaps in the server's order they act on that order.
		setUiClick();
	}
	
	public void getOrederSatate(){
		
		// The dialog is shown while the worker runs, and the worker dismisses it right after
		// posting its result.
		final ProgressDialog progressDialog = Common.getpd(HasFinishedOrderActivity.this,getResources().getString(R.string.jiazaizhong),"正在获取订单最新状态...");		
		new Thread(){
		
			public void run() {
				Message m=new Message();
				m.what=ORDER_MESSAGE_RESULT;
				// The network call runs off the main thread. A null result is turned into NETERROR
				// by the handler.
				m.obj=CarNetUtil.getOrderMsgDetail(order.getId(), util.getSessionId());
				handler.sendMessage(m);
				progressDialog.dismiss();
			};
			
		}.start();
	}
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and can
	 * update views.
	 */
	private Handler handler=new Handler(){
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case ORDER_MESSAGE_RESULT:
    			// Re-posts NETERROR instead of alerting here; the return skips super.handleMessage
    			// for this message.
    			if (msg.obj == null) {
    				System.out.print("msg.obj=null");
    				Message message = new Message();
    				message.what = NETERROR;
    				sendMessage(message);
    				return;
    			} else {
    				 myOrder=(MyOrders)msg.obj;	    
    				 if(myOrder!=null){
    					 // A result of "1" means success; any other value shows the server's msg
    					 // text.
    					 if("1".equals(myOrder.getResult())){
    						 List<Order> allOrders=myOrder.getOrders();	    						
    						 // A null or empty list hides the whole latest-orders section instead
    						 // of showing an empty list.
    						 if(allOrders!=null&&allOrders.size()>0){
    							 adapter=new OrderManagerAdapter(HasFinishedOrderActivity.this,allOrders);
    							 latestOrders.setAdapter(adapter);
    						 }else{
    							 latestORderLayout.setVisibility(View.GONE);
    						 }
    						 // Only a response that carries an order replaces the displayed one
    						 // and fills the detail views. Without it, the detail views keep their
    						 // layout defaults.
    						 if(myOrder.getOrder()!=null){
    							 order=myOrder.getOrder();
    							 initUi();
    						 }
    						 
    					 }else{
    						 Toast.makeText(HasFinishedOrderActivity.this, myOrder.getMsg(), Toast.LENGTH_SHORT).show();
    					 }
    					
    				 }
    				
    			}
    			
    			break;
    		// Shows a success or failure toast based only on the result code; the screen is not
    		// refreshed after rating.
    		case RATING:{
    				
    				if (msg.obj == null) {
    					System.out.print("msg.obj=null");
    					Message message = new Message();
    					message.what = NETERROR;
    					sendMessage(message);
    					return;
    				} else {
    					Response res=(Response)msg.obj;
    					if(res!=null){
    						String mesg="";
    						if("1".equals(res.getResult())){
    							mesg="评价司机成功";
    						}else{
    							mesg="评价司机失败";
    						}
    						Toast.makeText(HasFinishedOrderActivity.this, mesg, Toast.LENGTH_SHORT).show();
    						
    					 }
    					
    				}
        			
    				break;
    				
    				
    		}
    		// Reached from either branch above when the worker returned null.
    		case NETERROR:
    			Common.alert(getString(R.string.cuowu), HasFinishedOrderActivity.this);
    			break;
        			
    		default:
    			break;
    		}
    		super.handleMessage(msg);
    	}
    };
    
    /**
     * Fills the detail views from order and needs its driver and car to be non-null. The sub-order
     * block shows when the count is above zero; for example, 2 shows it and 0 hides it.
     */
    public void initUi(){
		int subOrderSize=order.getSubOrders();
		if(subOrderSize>0){
			subLayout.setVisibility(View.VISIBLE);
		}else{
			subLayout.setVisibility(View.GONE);
		}
		
		String starRate=order.getAppraise();//若评分为0,显示评论的布局，否则不显示
		if (starRate != null) {
			    int rate = 0;
				try {
					// A non-numeric appraise leaves rate at 0, so "abc" shows the evaluation block
					// while "4" hides it. A null appraise leaves the block's visibility as it was.
					rate = Integer.parseInt(starRate);
				} catch (NumberFormatException e) {
					
					e.printStackTrace();
				}
			
			if (rate > 0) {
				driverEvaluateLayout.setVisibility(View.GONE);
			} else {
				driverEvaluateLayout.setVisibility(View.VISIBLE);
			}

		}
		evaluateDriver.setText(order.getAppraise());
		salesRate.setText("成交率" + order.getDriver().getDriverSuccRate() + "%");
		carBrand.setText("车型：" + order.getCar().getBrand() + "("
				+ order.getCar().getColor() + ")");
		carNo.setText("车牌号：" + order.getCar().getNumber());
		setUiClick();
    }
	
	
	/**
	 * Attaches the screen's click handlers. cancelOrder and breakPromise both open
	 * CancelOrderActivity with the order id under "data", the same extra the list rows use.
	 */
	public void setUiClick(){
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		cancelOrder.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(HasFinishedOrderActivity.this,CancelOrderActivity.class);
				intent.putExtra("data", order.getId());
				startActivity(intent);
				
			}
		});
		morning.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		afterNoon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		callDriver.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dials only when an order is held and its driver has a non-empty phone number.
				// ACTION_CALL places the call directly, without the dialer asking the user to
				// confirm.
				if(order!=null){
					String phoneNumber=order.getDriver().getPhone();
					if(phoneNumber!=null&&phoneNumber.length()>0){
						Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + phoneNumber));
						startActivity(intent);
					}
				}
			}
		});
		
		goodEvaluate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Good and bad ratings send 5 and 1 to evendateDeriver; no other value is sent
				// from this screen.
				evendateDeriver(5);		
				
			}
		});
		
		badEvaluate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				evendateDeriver(1);		
				
			}
		});
		
		breakPromise.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(HasFinishedOrderActivity.this,CancelOrderActivity.class);
				intent.putExtra("data", order.getId());
				startActivity(intent);				
			}
		});
		
		lookAllOrder.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(HasFinishedOrderActivity.this,OrderListActivity.class);
				// myOrder is null until a refresh result is handled, so a tap before that passes a
				// null extra.
				intent.putExtra("data", myOrder);
				startActivity(intent);
				
			}
		});
		
		lookDriverPosition.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(HasFinishedOrderActivity.this,DriverPositioinActivity.class);
				intent.putExtra("data", order.getDriver().getId());
				// CLEAR_TOP reuses an existing DriverPositioinActivity in the task and closes any
				// activities above it, instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
			}
		});
		
		callCustomer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dials the customer service number from the call_number string resource.
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + getResources().getString(R.string.call_number)));
				startActivity(intent);				
			}
		});
		
		
	}
	
	/**
	 * 评价司机
	 *@param value
	 */
	public void evendateDeriver(int value){
		// Posts RATING with the server's Response, or null, to handler. value is the rating sent
		// for this order together with the session id.
		final ProgressDialog progressDialog = Common.getpd(HasFinishedOrderActivity.this,getResources().getString(R.string.jiazaizhong),"正在评价司机,请稍等...");		
		new Thread(){
		
			public void run() {
				Message m=new Message();
				m.what=RATING;
				m.obj=CarNetUtil.orderRate(order.getId(), util.getSessionId(),value);
				handler.sendMessage(m);
				progressDialog.dismiss();
			};
			
		}.start();
	}
	
	
	/**
	 * Holds a row's two text views. getView stores it as the row's tag so that recycled rows skip
	 * findViewById.
	 */
	class ViewHolder {
		private TextView orderCreateTime;
		private TextView orderType;

	}
	
	
	/**
	 * List adapter over the latest orders from the refresh; item ids are simply the positions.
	 */
	public class OrderManagerAdapter extends BaseAdapter{
		private Context context;
		private LayoutInflater mInflater;
		private List<Order> orders;
		
		
		public OrderManagerAdapter(Context c,List<Order> orderList) {
			context=c;
			orders=orderList;
			mInflater = LayoutInflater.from(context);
		}

		
		
		@Override
		public int getCount() {			
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return orders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A fresh row is inflated and its views are looked up. A recycled row gets its holder
			// back from the tag set at the end of the previous call.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.has_finish_list_item, null);
				holder.orderCreateTime = (TextView) convertView.findViewById(R.id.order_create_time);
				holder.orderType = (TextView) convertView.findViewById(R.id.order_type);											

			} else {
				holder = (ViewHolder) convertView.getTag();

			}
			
			if(orders.size()>0){
				final Order order=orders.get(position);
				holder.orderCreateTime.setText(order.getCreateOrderTime());
				String typeString="";
				int type=order.getState();				
				// States below 5 show a cancel action, 5 and 6 are in progress, 7 is finished and
				// 11 or more is cancelled. States 8 to 10 match no branch and get an empty label.
				// A recycled row may still hold an earlier order's cancel action; it is cleared first.
				holder.orderType.setBackgroundResource(0);
				holder.orderType.setOnClickListener(null);
				if(type<5){//此时显示取消订单按钮				
					typeString="取消订单";
					holder.orderType.setBackgroundResource(R.layout.btn_short);
					holder.orderType.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(HasFinishedOrderActivity.this,CancelOrderActivity.class);
							// order is captured per row, so each row's cancel button opens the
							// cancel screen for that row's own order id.
							intent.putExtra("data", order.getId());
							startActivity(intent);
							
						}
					});
					
				}else if(type==5||type==6){
					typeString="进行中";																		
				}else if(type==7){
					typeString="已完成";				
				}else if(type>=11){
					typeString="已取消";
				}		
				holder.orderType.setText(typeString);
			}
			
			
			// Setting the tag on every call keeps it in place for the next recycle of this view.
			convertView.setTag(holder);						
			return convertView;
		}
		
		
	}
	
}
