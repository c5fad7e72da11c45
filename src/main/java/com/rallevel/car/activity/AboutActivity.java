/*
 * Fills the about screen with the app name, a version line made by joining two string resources,
 * and the site text. Nothing is fetched at run time.
 */
package com.rallevel.car.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.rallevel.car.util.ButtonClickListener;

/**
 * 关于我们: the app's name, version and web site.
 */
public class AboutActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// Sets the title text and makes the title bar's back view finish this screen. The layout
		// must contain those title bar views.
		new ButtonClickListener(AboutActivity.this, 1).setAllTitleBlack("关于我们");
		((TextView) findViewById(R.id.titleb)).setText(R.string.app_name);
		((TextView) findViewById(R.id.widget299)).setText(getString(R.string.version_info) + getString(R.string.version_number));
		((TextView) findViewById(R.id.app_link)).setText(R.string.web_site);
	}
}
