/*
 * Shows the help layout and sets up its title bar through ButtonClickListener, passing 1 and the
 * heading 使用帮助.
 */
package com.rallevel.car.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.rallevel.car.util.ButtonClickListener;
import com.rallevel.car.util.PreferenceUtil;

/**
 * 使用帮助
 */
public class HelpActivity  extends BaseActivity  {
	private TextView carPrice;
	private PreferenceUtil util;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.help);
		new ButtonClickListener(HelpActivity.this, 1).setAllTitleBlack("使用帮助");
	}

}
