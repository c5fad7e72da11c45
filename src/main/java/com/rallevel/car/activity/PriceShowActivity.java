package com.rallevel.car.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rallevel.car.util.ButtonClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看价格表: the taxi and the dudu-car price labels, taxi first.
 */
public class PriceShowActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		new ButtonClickListener(this, 1).setAllTitleBlack("价格表");
		ListView orders = (ListView) findViewById(R.id.orders);
		orders.setCacheColorHint(getResources().getColor(R.color.white));
		// getPrice() holds the taxi label at 0 and the dudu label at 1.
		List<String> prices = ((DuduCarApplactin) getApplication()).getPrice();
		List<String> rows = new ArrayList<String>();
		rows.add(getString(R.string.rent_car) + "：" + prices.get(0));
		rows.add(getString(R.string.dudu_car) + "：" + prices.get(1));
		orders.setAdapter(new ArrayAdapter<String>(this, R.layout.order_list_item, R.id.order_time, rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// Price rows open nothing, so no arrow.
				v.findViewById(R.id.next_icon).setVisibility(View.GONE);
				return v;
			}
		});
	}
}
