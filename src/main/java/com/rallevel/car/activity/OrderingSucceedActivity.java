/*
 * Shows one order's detail: its state as the title, a status text, and a list of the order's
 * latest messages, with buttons to cancel, call support or go back to the location screen. The
 * Order arrives in the "data" extra. At state 1 or lower, the stored "order_receiver_data" text,
 * with each "%" replaced by the order id, is shown and the details are fetched. At 11 and up a
 * fixed text is shown and the list is hidden with no fetch, while states 2 to 10 only fetch. The
 * fetch runs on a worker thread and reports to handler as message 257; on result "1" the messages
 * fill lateMessageList and needMoney is saved for the rows' pay link.
 */
package com.rallevel.car.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.car.entity.LatestMessage;
import com.rallevel.car.entity.MyOrders;
import com.rallevel.car.entity.Order;
import com.rallevel.car.service.DuduService;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.Common;
import com.rallevel.car.util.PreferenceUtil;

import java.util.List;

public class OrderingSucceedActivity extends BaseActivity{
	private Button backButton;
	private Button rightButton;
	private TextView showText;
	private TextView title;
	private LinearLayout ll;
	private Order order;
	private Button callService;
	/**
	 * Placeholder in the stored receiver text that is swapped for the order id.
	 */
	private static final String reg="%";
	String ti="";
	private String postOrder="系统派单";
	ProgressDialog pg;
	/**
	 * Set by each successful fetch and read when a pay link is clicked, not when the row is drawn,
	 * so the latest fetched value is what gets passed.
	 */
	private double needMoney;
	PreferenceUtil util;
	ListView lateMessageList;
	private String orderId;
 	String defaultString="正在为你安排订单中";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ordering_succeed);
		util=new PreferenceUtil(this);
		title=(TextView)findViewById(R.id.titletext);
		backButton=(Button)findViewById(R.id.black);
		showText=(TextView)findViewById(R.id.showtext);
		ll=(LinearLayout)findViewById(R.id.middle_layout);
		callService=(Button)findViewById(R.id.call_service);
		lateMessageList=(ListView)findViewById(R.id.middle_message_list);
		lateMessageList.setCacheColorHint(getResources().getColor(R.color.white));
		// The "data" extra must hold an Order; if it is missing, order is null and the next line
		// throws.
		order=(Order)getIntent().getSerializableExtra("data");
	    orderId=order.getId();
		title.setText(order.getStateString(order.getState()));
		rightButton=(Button)findViewById(R.id.right_button);
		rightButton.setText("取消订单");
		rightButton.setVisibility(View.VISIBLE);
		String show=util.getValueByKey("order_receiver_data", "");
		//订单状态大于10 即不显示listview
		
		if(order.getState()<=1){
			ll.setVisibility(View.VISIBLE);
			// The text is replaced only when it is non-empty and contains the placeholder;
			// otherwise showText keeps its layout text. Example: stored "No. %" with order id "A1"
			// becomes "No. A1".
			if(null !=show && show.length()>0 && show.indexOf(reg)!=-1){
				showText.setText(show.replace(reg,orderId));
			}
			getOrederSatate();				
		}else if(order.getState()>=11){			
			ll.setVisibility(View.VISIBLE);
			showText.setText("订单已取消");
			lateMessageList.setVisibility(View.GONE);
		}else{			
			getOrederSatate();
		}
		setUiClick();
	}
	public void setUiClick(){
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling passes only the order id, as a String under "data", not the Order
				// this screen received.
				Intent intent=new Intent(OrderingSucceedActivity.this,CancelOrderActivity.class);
					intent.putExtra("data", orderId);
					startActivity(intent);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toMainPage();
			}
		});
		callService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly rather than opening the dialer, which
				// requires the CALL_PHONE permission.
				Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+getResources().getString(R.string.call_number)));
				startActivity(intent);
			}
		});		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the location screen and then still returns super's result, so the default
		// back handling also runs.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			toMainPage();	
		}
		return super.onKeyDown(keyCode, event);
	}
	public void toMainPage(){
		Intent intent=new Intent(OrderingSucceedActivity.this,SelectLoctionActivity.class);
		// If SelectLoctionActivity is already in the task, CLEAR_TOP finishes every activity above
		// it, this one included, instead of stacking a new copy on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	public void getOrederSatate(){
		
		// The dialog is local, so each call shows its own and the worker dismisses that same one
		// after posting.
		final ProgressDialog progressDialog=Common.getpd(OrderingSucceedActivity.this, getResources().getString(R.string.jiazaizhong), "正在获取订单最新状态...");
		new Thread(){
			@Override
			public void run() {
				Message m=new Message();
				m.what=257;
				m.obj=CarNetUtil.getOrderMsgDetail(orderId, util.getSessionId());//status=11 代表订单已经取消
				handler.sendMessage(m);
				progressDialog.dismiss();
			}
		}.start();
	}
	 private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				// As on the order list, a null result is re-posted as 258 for the error alert, and
				// the early return skips super for this message.
				if(msg.obj==null){
					System.out.print("msg.obj=null");
					Message m=new Message();
					m.what=258;
					this.sendMessage(m);
					return;
				}
				MyOrders ord = (MyOrders)msg.obj;
				if(null!=ord){					
					if( ord.getResult().equals("1")){				
						List<LatestMessage> messages=ord.getLatestMessage();
						// The list is made visible only when there is at least one message; with
						// none it keeps its current visibility.
						if(null!=messages && messages.size()>0){
							lateMessageList.setVisibility(View.VISIBLE);
							OrderManagerAdapter adapter=new OrderManagerAdapter(OrderingSucceedActivity.this, messages);
							lateMessageList.setAdapter(adapter);
						}
						// Saved even when there are no messages, because pay links read it only at
						// click time.
						needMoney=ord.getNeedMoney();
					}else{
						Toast.makeText(OrderingSucceedActivity.this, ord.getMsg(), Toast.LENGTH_SHORT).show();
					}				
				}
				break;
			case 258:
				Common.alert(getString(R.string.cuowu), OrderingSucceedActivity.this);
				break;
			// Starts DuduService with action "get_later_order" and the order id under "data";
			// nothing here waits for a reply.
			case 261:
				//启动service 在后台获取订单最新信息
				Intent inten=new Intent(OrderingSucceedActivity.this, DuduService.class);
				inten.setAction("get_later_order");
				inten.putExtra("data", orderId);
				startService(inten);
				break;
			default:
				break;
			}
				super.handleMessage(msg);
			}
		};	
	/**
	 * Maps LatestMessage items to ording_succeed_list_item rows; despite the name, it is a
	 * different class from the order list screen's adapter.
	 */
	public class OrderManagerAdapter extends BaseAdapter{
		private Context context;
		private List<LatestMessage> orders;
		private LayoutInflater mInflater;
		  public OrderManagerAdapter(Context c,List<LatestMessage> messageList) {
			  context = c;
			  orders = messageList;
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
			if (convertView == null) {
		        holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.ording_succeed_list_item, null);
		        holder.orderState=(TextView)convertView.findViewById(R.id.order_latest_news);
		        holder.orderPay=(TextView)convertView.findViewById(R.id.remaind_to_pan);
		        holder.showTime=(TextView)convertView.findViewById(R.id.create_time);		  		       
		        holder.rl=(RelativeLayout)convertView.findViewById(R.id.middle_layout);
		        holder.ll=(LinearLayout)convertView.findViewById(R.id.top_item_layout);
			}			
			else{
				holder = (ViewHolder) convertView.getTag();
			}
			if(orders.size()>0){
				LatestMessage mes=orders.get(position);
				holder.orderState.setText(mes.getContent());
				// Row style follows the activity's order state, not the message. For state 2 or 3
				// only the big message background is set and the time is left blank; any other
				// state fills the time, uses the time background and shows the top layout.
				int state=order.getState();
				if(state>=2 &&state<=3){
					holder.rl.setBackgroundResource(R.drawable. message_big_bg);
				}else{
					holder.showTime.setText(mes.getTime());
					holder.rl.setBackgroundResource(R.drawable.ordertime_bg);
					holder.ll.setVisibility(View.VISIBLE);
				}
				// Only type 2 rows show the pay link. Other types hide it, which also resets a
				// recycled row that showed it before.
				int type=mes.getType();
				if(type==2){
				  holder.orderPay.setVisibility(View.VISIBLE);
				  // Opens AccountChargeActivity with needMoney as a double under "data".
				  holder.orderPay.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent=new Intent();
						intent.setClass(OrderingSucceedActivity.this, AccountChargeActivity.class);
						intent.putExtra("data", needMoney);
						startActivity(intent);
				    }
				  });
				}else{
				  holder.orderPay.setVisibility(View.GONE);
				}
			}	
			convertView.setTag(holder);
			return convertView;
		}	
	}
	/**
	 * Views of one message row, kept in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder{				
		private TextView orderState;
		private TextView orderPay;
		private TextView showTime;
		private LinearLayout ll;	
		private RelativeLayout rl;
	}	
}
