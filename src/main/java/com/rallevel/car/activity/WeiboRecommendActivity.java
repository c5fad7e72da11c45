/*
 * Shows the text stored under "weiboContent", or nothing when none is stored. The button sends the
 * text the view holds as plain text through the system share chooser, so the user picks the app.
 */
package com.rallevel.car.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rallevel.car.util.ButtonClickListener;
import com.rallevel.car.util.PreferenceUtil;

/**
 * 微博推荐: shows the stored "weiboContent" and shares it through the system chooser.
 */
public class WeiboRecommendActivity extends BaseActivity {
	private TextView content;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_recommend);
		new ButtonClickListener(this, 1).setAllTitleBlack("微博推荐");
		content = (TextView) findViewById(R.id.recomment_content);
		content.setText(new PreferenceUtil(this).getValueByKey("weiboContent", ""));
		findViewById(R.id.recomment_friend_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				// Read at click time, so the shared text is whatever the view shows then.
				send.putExtra(Intent.EXTRA_TEXT, content.getText().toString());
				startActivity(Intent.createChooser(send, "推荐给好友"));
			}
		});
	}
}
