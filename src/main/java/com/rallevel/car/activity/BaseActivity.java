/*
 * Base activity that removes the window title and sets the bg drawable behind the decor view.
 * Subclasses call super.onCreate before setContentView, because the title feature must be
 * requested before content is added.
 */
package com.rallevel.car.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class BaseActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View decor = getWindow().getDecorView();
		decor.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg));
	}
}
