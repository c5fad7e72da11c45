/*
 * Fetches base information on a worker thread with CarNetUtil.getBaseInfo, then uses runOnUiThread
 * so opening SelectLoctionActivity and finishing happen on the main thread.
 */
package com.rallevel.car.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.rallevel.car.entity.MyOrders;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.PreferenceUtil;

/**
 * 启动页：后台取基本信息（价格、下单提示、充值说明、更新信息存入共享数据），
 * 再带着进行中的订单（"data"，失败时为 null）打开主页并关闭自己。
 */
public class DuduCarActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startpage);
        final PreferenceUtil util = new PreferenceUtil(this);
        new Thread() {
            public void run() {
                // The start page stays on screen until this network call returns; PreferenceUtil
                // is passed in along with the session id.
                final MyOrders orders = CarNetUtil.getBaseInfo(util.getSessionId(), util);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(DuduCarActivity.this, SelectLoctionActivity.class);
                        intent.putExtra("data", orders);
                        startActivity(intent);
                        // Finishing removes the start page, so back from the main page does not
                        // return here.
                        finish();
                    }
                });
            }
        }.start();
    }
}
