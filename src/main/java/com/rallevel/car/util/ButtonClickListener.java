/*
 * Wires a screen's shared title bar: it sets the title text and makes the back view close the
 * activity when tapped.
 */
package com.rallevel.car.util;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.rallevel.car.activity.R;

/**
 * 标题栏：标题文字和返回按钮
 */
public class ButtonClickListener implements View.OnClickListener {
	private Activity activity;
	private int type;

	public ButtonClickListener(Activity activity, int type) {
		this.activity = activity;
		this.type = type;
	}

	public void setAllTitleBlack(String title) {
		((TextView) activity.findViewById(R.id.titletext)).setText(title);
		// Registering this object as the listener means a tap runs onClick below, which finishes
		// the activity.
		activity.findViewById(R.id.black).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
