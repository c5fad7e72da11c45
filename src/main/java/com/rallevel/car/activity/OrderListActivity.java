/*
 * Lists the orders passed in the intent as a serialized MyOrders under "data", with the title
 * taken from the "name" extra. Each row shows the order's creation time followed by a state label
 * from getOrderStateText. Only finished orders (state 7) and cancelled orders (11 and up) show the
 * arrow icon, and only those rows open OrderListDetailActivity when tapped, which receives the
 * Order under "data".
 */
package com.rallevel.car.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.car.entity.MyOrders;
import com.rallevel.car.entity.Order;
import com.rallevel.car.util.ButtonClickListener;

import java.util.List;

public class OrderListActivity extends BaseActivity {

	private ListView orders;
	private MyOrders myOrders;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		Intent i = getIntent();
		String titleName = i.getStringExtra("name");
		myOrders = (MyOrders) i.getSerializableExtra("data");
		new ButtonClickListener(this, 1).setAllTitleBlack(titleName);
		
		orders = (ListView) findViewById(R.id.orders);
		orders.setCacheColorHint(this.getResources().getColor(R.color.white));
		
		// If the extra is missing, no adapter is set and the list stays empty.
		if(myOrders != null){
		List<Order> ords=myOrders.getSubOrders();
		MediaListAdapter adapter = new MediaListAdapter(this, ords);
		orders.setAdapter(adapter);
		}
		orders.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 未开始 已开始 已完成 已取消
				Order order = (Order) parent.getItemAtPosition(position);
					Intent intent = new Intent();
				if (order != null) {
					int state = order.getState();
					// Uses the same test that shows the arrow icon in getView, so only rows with
					// the arrow respond to taps.
					if (state == 7 || state >= 11) {
						intent.setClass(OrderListActivity.this, OrderListDetailActivity.class);
						intent.putExtra("data", order);
						startActivity(intent);
					}
				}
			}
		});
	}


	/**
	 * 根据状态返回订单状态文字
	 * 
	 * @param state
	 */
	public String getOrderStateText(int state) {
		// States 8 to 10 match none of the branches and keep the empty label, so state 9 shows as
		// the creation time followed by "()".
		String label="";
		if (state <= 4) {
			label = "未开始";
		} else if (state == 5 || state == 6) {
			label = "已开始";
		} else if (state == 7) {
			label = "已完成";
		} else if (state >= 11) {
			label = "已取消";
		}
		return label;
	}
	
	/**
	 * Holds a row's views so a recycled row skips the findViewById lookups; getView stores it as
	 * the row's tag at its end.
	 */
	class ViewHolder {
		private TextView orderTime;
		private ImageView nextIcon;
	}

	public class MediaListAdapter extends BaseAdapter {
		private Context context;
		private List<Order> titles;
		private LayoutInflater mInflater;

		public MediaListAdapter(Context c, List<Order> title) {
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
				convertView = mInflater.inflate(R.layout.order_list_item, null);
				holder.orderTime = (TextView) convertView.findViewById(R.id.order_time);
				holder.nextIcon = (ImageView) convertView.findViewById(R.id.next_icon);
			} else {
				// A recycled row gets its holder back from the tag set on its first pass through
				// getView.
				holder = (ViewHolder) convertView.getTag();
			}
			if(titles.size()>0){
			Order ord = titles.get(position);
				int ordState=ord.getState();
				holder.orderTime.setText(ord.getCreateOrderTime() + "(" + getOrderStateText(ordState) + ")");
				
				if(ordState==7||ordState>=11){
					holder.nextIcon.setVisibility(View.VISIBLE);
				}else{
					holder.nextIcon.setVisibility(View.GONE);
				}
				
			}else{
				Toast.makeText(context, "该分类下无订单", Toast.LENGTH_SHORT).show();
			}
			convertView.setTag(holder);
			return convertView;
		}
		
	}
}
