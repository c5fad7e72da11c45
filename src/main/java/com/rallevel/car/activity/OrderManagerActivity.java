/*
 * Shows the signed-in user's orders in a list and opens a detail screen for the order tapped.
 * onCreate shows a loading dialog and starts a worker thread that fetches the orders with the
 * stored session id. The worker hands the result back to the UI thread through handler as message
 * 257. The handler turns a null result into message 258, which shows an error alert. It fills the
 * list through OrderManagerAdapter when the result code is "1" and the list is non-empty, and
 * otherwise toasts the server's message; tapping a row passes that Order, under the "data" extra,
 * to the screen chosen by its state.
 */
package com.rallevel.car.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.car.entity.MyOrders;
import com.rallevel.car.entity.Order;
import com.rallevel.car.util.ButtonClickListener;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.Common;
import com.rallevel.car.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class OrderManagerActivity extends BaseActivity{
	PreferenceUtil util;
	private ListView managerList;
	ProgressDialog progressDialog;
	public static final String ACTIVITY_ORDER="active";
	public static final String PRE_ORDER="preorder";
	public static final String CANCEL_ORDER="cancel";
	public static final String FINISH_ORDER="finish";
	private RelativeLayout bookingLayout;
	private RelativeLayout postingLayout;
	private RelativeLayout cancelLayout;
	private RelativeLayout finishLayout;
	private TextView numberOfBooking;
	private TextView numberOfPosting;
	private TextView numberOfCancel;
	private TextView numberOfFinish;
	private List<Order> activityOrders=new ArrayList<Order>();
	private List<Order> preorderOrders=new ArrayList<Order>();
	private List<Order>cancelOrder=new ArrayList<Order>();
	private List<Order>finishOrders=new ArrayList<Order>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_manager);
		new ButtonClickListener(this,1).setAllTitleBlack("历史订单");
		managerList=(ListView)findViewById(R.id.order_manager_list);
		util=new PreferenceUtil(this);
		progressDialog=Common.getpd(OrderManagerActivity.this, getResources().getString(R.string.jiazaizhong), "获取订单信息...");
		// The network call runs off the main thread, and views are touched only inside handler. A
		// no-argument Handler runs on the thread that created it, which here is the UI thread that
		// builds the activity.
		new Thread(){
			@Override
			public void run() {
				Message m=new Message();
				m.what=257;
				m.obj=CarNetUtil.getAllOrders(util.getSessionId());
				handler.sendMessage(m);
				// Dismissed once the message is posted, whatever the fetch returned, null
				// included.
				progressDialog.dismiss();
			}
		}.start();
		managerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// getItemAtPosition returns the adapter's getItem, so this is the Order behind the
				// tapped row.
				Order order=(Order) parent.getItemAtPosition(position);
				Intent intent=new Intent();
				// States up to 3, and from 8 up, open OrderingSucceedActivity. States 4 to 7 open
				// HasFinishedOrderActivity.
				if(order.getState()<=1){
					intent.setClass(OrderManagerActivity.this, OrderingSucceedActivity.class);
				}else if(order.getState()>=2 && order.getState()<=3){
					intent.setClass(OrderManagerActivity.this, OrderingSucceedActivity.class);
				}else if (order.getState()>=4 && order.getState()<=7) {
					intent.setClass(OrderManagerActivity.this, HasFinishedOrderActivity.class);
				}else if(order.getState()>=8){
					intent.setClass(OrderManagerActivity.this, OrderingSucceedActivity.class);
				}
				// The four state ranges above cover every int, so a target class is always set by
				// here. The detail screen reads this back with getSerializableExtra("data") and
				// casts it to Order.
				intent.putExtra("data", order);
				startActivity(intent);
			}
		});
	}
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				// A null result is re-posted as message 258 so that the alert path handles it. The
				// early return skips the super call for this message.
				if(msg.obj==null){
					System.out.print("msg.obj=null");
					Message m=new Message();
					m.what=258;
					this.sendMessage(m);
					return;
				}
				MyOrders ord = (MyOrders)msg.obj;
				if(null!=ord){					
					// Only result "1" counts as success. Under "1", a null or empty order list
					// still ends in the server-message toast, as does any other result.
					if( ord.getResult().equals("1")){				
						List<Order> allOrders=ord.getOrders();
						if(null !=allOrders && allOrders.size()>0){							
							// The adapter keeps a reference to allOrders rather than a copy, and
							// each successful message replaces the adapter field.
							adapter=new OrderManagerAdapter(OrderManagerActivity.this, allOrders);
							managerList.setAdapter(adapter);
						}else{						
							Toast.makeText(OrderManagerActivity.this, ord.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(OrderManagerActivity.this, ord.getMsg(), Toast.LENGTH_SHORT).show();
					}				
				}
				break;
			case 258:
				Common.alert(getString(R.string.cuowu),OrderManagerActivity.this );
				break;
			default:
				break;
			}
				super.handleMessage(msg);
			}
			};
			OrderManagerAdapter adapter;
	/**
	 * Maps each Order to a manager_list_item row showing its state text, id, type text and start
	 * place.
	 */
	public class OrderManagerAdapter extends BaseAdapter{
		private Context context;
		private List<Order> orders;
		private LayoutInflater mInflater;
		  public OrderManagerAdapter(Context c,List<Order> orderList) {
			  context = c;
			  orders = orderList;
			  mInflater=LayoutInflater.from(context);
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
			ViewHolder holder;		
			// The four TextViews are inflated and looked up only for a new row. A recycled row
			// brings its ViewHolder in its tag, and the tag is set again at the end of every call
			// so that both paths keep it.
			if (convertView == null) {
		        holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.manager_list_item, null);
		        holder.orderState=(TextView)convertView.findViewById(R.id.order_state);
		        holder.orderNo=(TextView)convertView.findViewById(R.id.order_no);
		        holder.orderType=(TextView)convertView.findViewById(R.id.order_type);
		        holder.startPlace=(TextView)convertView.findViewById(R.id.order_start_place);		       
			}			
			else{
				holder = (ViewHolder) convertView.getTag();
			}
			if(orders.size()>0){
				Order order=orders.get(position);
				holder.orderState.setText(order.getStateString(order.getState()));
				// ARGB value: fully opaque red.
				holder.orderState.setTextColor(0xffff0000);
				holder.orderNo.setText("订单编号："+order.getId());
				holder.orderType.setText("订单类型："+order.getOrderString(order.getOrderType()));
				holder.startPlace.setText(order.getStartPlace());
			}	
			convertView.setTag(holder);
			return convertView;
		}	
	}
	/**
	 * One row's views, kept in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder{				
		private TextView orderState;
		private TextView orderNo;
		private TextView orderType;	
		private TextView startPlace;
	}	
}
