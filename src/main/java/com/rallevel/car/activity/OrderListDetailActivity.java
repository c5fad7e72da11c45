/*
 * Shows the details of one Order, passed as the serialized extra "data", as a list of title and
 * value rows. addInfo turns the order into OrderInfo rows in orderValues, and MediaListAdapter
 * renders them, treating the last row specially so it can become a rating bar. When isCanPirse
 * allows rating, changing the rating sends the score, the order id and the session id on a worker
 * thread. The handler then shows the server message as a toast, or an error alert if the result is
 * null.
 */
package com.rallevel.car.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.car.entity.Order;
import com.rallevel.car.entity.Response;
import com.rallevel.car.util.ButtonClickListener;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.Common;
import com.rallevel.car.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/***
 * 订单明细
 */
public class OrderListDetailActivity extends BaseActivity {

	private ListView orders;
	OrderInfo info;
	/**
	 * Controls the rating bar on the last row; while it is false, the adapter hides the bar and
	 * shows that row as plain text.
	 */
	private boolean isCanPirse=false;
    private ProgressDialog progressDialog;
    /**
     * Order id sent with the rating request; it stays empty when no order was passed.
     */
    String orderId="";
    private PreferenceUtil util;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		
		new ButtonClickListener(this, 1)
				.setAllTitleBlack("订单详情");
		
		orders = (ListView) findViewById(R.id.orders);
		orders.setCacheColorHint(this.getResources().getColor(R.color.white));
		
		// A missing extra gives null, and addInfo then adds no rows, leaving the list empty.
		Order order=(Order) getIntent().getSerializableExtra("data");
		addInfo(order);
        MediaListAdapter adapter = new MediaListAdapter(this, orderValues);
		orders.setAdapter(adapter);
		
		// Created after the adapter is set; it is read only later, inside the rating listener.
		util=new PreferenceUtil(this);
		orders.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

			}
		});
	}
	
    /**
     * Appends rows in display order: 15 rows for every order, plus a cancel-time row when the
     * state is 11 or higher, so the last row is either the remaining balance or the cancel time.
     */
    public void addInfo(Order order){
    	if(order!=null){
    	info = new OrderInfo("订单号",order.getId());
        orderValues.add(info);
        // Car type codes map to string resources: "0" all cars, "2" dudu car, "1" rent car; other
        // codes are shown as they are.
        String type=order.getCar().getType();
		if("0".equals(type)) {
			type=getResources().getString(R.string.all_car);
		} else if("2".equals(type)) {
			type=getResources().getString(R.string.dudu_car);
		} else if("1".equals(type)){
			type=getResources().getString(R.string.rent_car);
		}
    	info = new OrderInfo("订单车型：",order.getOrderString(order.getOrderType()));
        orderValues.add(info);
    	info = new OrderInfo("车型：",type);
        orderValues.add(info);
        info = new OrderInfo("订单号：",order.getId());
        orderValues.add(info);
    	info = new OrderInfo("订单时间：",order.getCreateOrderTime());
        orderValues.add(info);
    	info = new OrderInfo("上车地点：",order.getStartPlace());
        orderValues.add(info);
    	info = new OrderInfo("下车地点：",order.getEndPlace());
        orderValues.add(info);
    	info = new OrderInfo("消费总金额：",String.valueOf(order.getMoneyConsumTotal()));
        orderValues.add(info);
    	info = new OrderInfo("起步费：",String.valueOf(order.getStartMoney()));
        orderValues.add(info);
    	info = new OrderInfo("调度费：",String.valueOf(order.getOrderBaseMoney()));
        orderValues.add(info);
    	info = new OrderInfo("司机服务费",String.valueOf(order.getDriverMoney()));
        orderValues.add(info);
    	info = new OrderInfo("里车费：",String.valueOf(order.getDriveMoney()));
        orderValues.add(info);
    	info = new OrderInfo("免油费乘车：",String.valueOf(order.getMoneyRewardConsumTotal()));
        orderValues.add(info);
    	info = new OrderInfo("其他费用：",String.valueOf(order.getOtherMoney()));
        orderValues.add(info);
    	info = new OrderInfo("余额：",String.valueOf(order.getRestMoney()));
        orderValues.add(info);
        if(order.getState()>=11){
        	info = new OrderInfo("退订时间：",order.getCacleTime());
            orderValues.add(info);
        }
        orderId=order.getId();
    	}
    }
    
	/**
	 * Initialised with the field, so it already exists when onCreate calls addInfo.
	 */
	List<OrderInfo> orderValues = new ArrayList<OrderInfo>();

	/**
	 * One list row: a label and its text value.
	 */
	class OrderInfo{
		public OrderInfo(String title,String value){
			orderTitle=title;
			orderValue=value;
		}
		private String orderTitle;
		private String orderValue;
		
		public String getOrderTitle() {
			return orderTitle;
		}

		public void setOrderTitle(String orderTitle) {
			this.orderTitle = orderTitle;
		}

		public String getOrderValue() {
			return orderValue;
		}
		public void setOrderValue(String orderValue) {
			this.orderValue = orderValue;
		}
	}
	
	 private Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Result of the rating request; a non-null response shows its server message as a
				// toast.
				case 257:
					if (msg.obj == null) {
						System.out.print("msg.obj=null");
						Message m = new Message();
						m.what = 258;
						handler.sendMessage(m);
						return;
					}
					Response res = (Response) msg.obj;
					if (res != null) {
						Toast.makeText(OrderListDetailActivity.this, res.getMsg(),
							Toast.LENGTH_SHORT).show();
					}

					break;
				case 258:
					Common.alert(getString(R.string.cuowu),OrderListDetailActivity.this);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	/**
	 * Adapter over the same OrderInfo list object that addInfo fills.
	 */
	public class MediaListAdapter extends BaseAdapter {
		private Context context;
		private List<OrderInfo> titles;
		private LayoutInflater mInflater;

		public MediaListAdapter(Context c, List<OrderInfo> title) {
			context = c;
			titles = title;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return titles.size();
		}

		public Object getItem(int position) {
			return titles.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.order_list_detail_item, null);
				holder.orderInfoTitle = (TextView) convertView
						.findViewById(R.id.order_info_title);
				holder.orderInfoValue = (TextView) convertView
						.findViewById(R.id.order_info_value);
				holder.rb = (RatingBar) convertView.findViewById(R.id.rating_bar);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (titles.size() > 0) {
				OrderInfo in = titles.get(position);
				holder.orderInfoTitle.setText(in.getOrderTitle());
				
				holder.orderInfoValue.setText(in.getOrderValue());
				// Only the last row can become a rating bar.
				if (position == titles.size() - 1) {
					holder.rb.setVisibility(View.VISIBLE);
					holder.orderInfoValue.setVisibility(View.GONE);
					String rat = in.getOrderValue();
					float rr = 0;
					if (!TextUtils.isEmpty(rat)) {
						try {
							// The row's value is parsed as a whole number of stars, so "4" gives
							// 4.0; text such as "4.5" or a date throws, the exception is caught,
							// and the rating stays at 0.
							rr = Integer.parseInt(rat);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					holder.rb.setRating(rr);
					holder.rb.setEnabled(false);
					// The bar starts disabled and gets enabled, with a listener, only when rating
					// is allowed.
					if(isCanPirse){
						holder.rb.setEnabled(true);
					holder.rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
								@Override
								public void onRatingChanged(RatingBar ratingBar, final float rating,
										boolean fromUser) {
									// Each change starts a new request with a new progress dialog;
									// the worker thread dismisses the dialog after posting the
									// result as message 257.
									ratingBar.setRating(rating);
									//点击进行司机评分
									progressDialog = Common.getpd(OrderListDetailActivity.this,
											getResources().getString(R.string.jiazaizhong), "评价中...");
									new Thread() {
										public void run() {
											Message m = new Message();
											m.what = 257;
											m.obj = CarNetUtil.orderRate(
													orderId,util.getSessionId(),rating);
											handler.sendMessage(m);
											progressDialog.dismiss();
										}
									}.start();
								}
							});
					}else{
						// Without rating, the last row shows its text value like the other rows.
						holder.rb.setVisibility(View.GONE);
						holder.orderInfoValue.setVisibility(View.VISIBLE);
					}
				} else {
					holder.rb.setVisibility(View.GONE);
					holder.orderInfoValue.setVisibility(View.VISIBLE);
				}
			}
			// Stores the holder so it can be reused when this view is recycled.
			convertView.setTag(holder);
			return convertView;
		}

	}

	class ViewHolder {
		private TextView orderInfoTitle;
		private TextView orderInfoValue;
		private RatingBar rb;
	}

}
