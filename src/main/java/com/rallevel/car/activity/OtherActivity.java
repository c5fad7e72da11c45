/*
 * Shows a fixed four-entry settings list and reacts to a tap on each row. The first two rows open
 * single-choice dialogs built in onCreateDialog; each offers one preselected option, and picking
 * it only toasts and closes. The other two rows start the help and about screens. MediaListAdapter
 * puts each entry's text into the one TextView of an order_list_item row.
 */
package com.rallevel.car.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallevel.car.util.ButtonClickListener;

import java.util.ArrayList;
import java.util.List;

public class OtherActivity extends BaseActivity{
	private ListView orders;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		new ButtonClickListener(this,1).setAllTitleBlack("其他");
		orders=(ListView)findViewById(R.id.orders);
		orders.setCacheColorHint(getResources().getColor(R.color.white));
		List<String> entries=new ArrayList<String>();
		entries.add("更换皮肤");
		entries.add("切换城市");
		entries.add("使用帮助");
		entries.add("关于我们");
		MediaListAdapter adapter=new MediaListAdapter(this, entries);
		orders.setAdapter(adapter);
		orders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions follow the order the entries were added. Row 0 opens dialog id 1 (the
				// skin choice) and row 1 opens dialog id 0 (the city choice), so ids and rows are
				// crossed.
				switch (position) {
				// showDialog calls onCreateDialog only the first time for a given id and reuses
				// that dialog on later calls.
				case 0:
					//更换皮肤
					showDialog(1);
					break;
				case 1:
					//切换城市
					showDialog(0);
					break;
				case 2:
					//使用帮助
					Intent in=new Intent(OtherActivity.this, HelpActivity.class);
					startActivity(in);
					break;
				case 3:
					//关于我们
					Intent intent=new Intent(OtherActivity.this, AboutActivity.class);
					startActivity(intent);
					break;
				case 4:
					setToastMessage("开发中...");
					break;
				default:
					break;
				}
			}
		});
	}
	/**
	 * Ids come from the item click handler; any id other than 0 or 1 gets null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		 switch(id){
		  case 0://单选列表框
		   // A single-entry choice, preselected at index 0. Picking it only shows a toast and
		   // closes the dialog; the choice is not stored.
		   // Returned, not shown here: the activity shows the dialog and dismisses it with itself.
		   return new AlertDialog.Builder(this).setTitle("单选框")
		   .setIcon(android.R.drawable.ic_dialog_info)
		   .setSingleChoiceItems(new String[]{"北京"}, 0, 
		    new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		      Toast.makeText(OtherActivity.this, "选择城市成功", Toast.LENGTH_SHORT).show();
		      dialog.dismiss();
		     }
		    }
		   ).setNegativeButton("取消", null).create();
		  // Same pattern as case 0, for the skin choice: one preselected entry, a toast on pick,
		  // nothing saved.
		  case 1:
		   return new AlertDialog.Builder(this).setTitle("单选").setIcon(android.R.drawable.ic_dialog_info)
		   .setSingleChoiceItems(new String[]{"默认皮肤"}, 0, 
		    new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		      Toast.makeText(OtherActivity.this, "选择皮肤成功", Toast.LENGTH_SHORT).show();
		      dialog.dismiss();
		     }
		    }
		   ).setNegativeButton("取消", null).create();
		  default:
		   break;
		  }
		  return null;
		}
	/**
	 * Short toast helper called from the item click handler.
	 */
	public void setToastMessage(String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Maps plain strings to order_list_item rows, filling only the order_time view with the entry
	 * text.
	 */
	public class MediaListAdapter extends BaseAdapter{
		private Context context;
		private List<String> titles;
		private LayoutInflater mInflater;
		  public MediaListAdapter(Context c,List<String> title) {
			  context = c;
			  titles = title;
			  mInflater=LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return titles.size();
		}
		@Override
		public Object getItem(int position) {
			return titles.get(position);	
			}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;		
			// For a new row the holder is created and its view looked up once, then stored in the
			// tag at the end. Recycled rows get the holder from the tag and skip findViewById.
			if (convertView == null) {
		        holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.order_list_item, null);
		        holder.orderTime=(TextView)convertView.findViewById(R.id.order_time);
			}			
			else{
				holder = (ViewHolder) convertView.getTag();
			}
			if(titles.size()>0){
				holder.orderTime.setText(titles.get(position));
			}
			convertView.setTag(holder);
			return convertView;
		}	
	}
	class ViewHolder{				
		private TextView orderTime;
	}
}
