/*
 * Opens the page whose URL came in the "data" extra inside an in-app WebView with JavaScript
 * enabled, for the charge flow.
 */
package com.rallevel.car.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rallevel.car.util.ButtonClickListener;

/**
 * Alipay charge page: loads the "data" URL; links open in the same WebView.
 */
public class ZhifubaoPayActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhifubao_pay);
		new ButtonClickListener(this, 1).setAllTitleBlack("支付宝充值");
		WebView web = (WebView) findViewById(R.id.zhifubao_view);
		web.getSettings().setJavaScriptEnabled(true);
		// Without a client set, the WebView would pass link clicks to an outside browser; with one
		// set, they load in this view.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getIntent().getStringExtra("data"));
	}
}
