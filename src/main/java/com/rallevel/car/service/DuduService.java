/*
 * Watches one order until a driver takes it. A start_timer intent starts repeating polls on a
 * Timer thread, and get_later_order runs a single fetch on a new thread. Both post the result of
 * CarNetUtil.getChangeOrders to one Handler as message 0x0101. The handler starts
 * OrderFinishActivity and stops the service when the first order reaches state 2, stops on state
 * 10 or more, and otherwise broadcasts result_get_later_order. Every stop, including one triggered
 * by a destory_activity broadcast, runs onDestroy, which cancels the timer and unregisters that
 * receiver.
 */
package com.rallevel.car.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.rallevel.car.activity.R;
import com.rallevel.car.activity.OrderFinishActivity;
import com.rallevel.car.entity.MyOrders;
import com.rallevel.car.entity.Order;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.Common;
import com.rallevel.car.util.PreferenceUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DuduService extends Service {
    private PreferenceUtil util;
    private Timer timer = null;
    private TimerTask task;
    private int pollPeriod = 15000;
    FinishReceiver finishReceiver;
    String defaultString = "正在为你安排订单中";

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        // Supplies the session id sent with every fetch; it is ready before any onStart because
        // onCreate runs first.
        util = new PreferenceUtil(this);

        // 注册广播接收者
        // 结束使用车或者取消车
        finishReceiver = new FinishReceiver();
        // Registered here and unregistered in onDestroy; the pair must stay balanced, because
        // unregistering a receiver that was never registered throws.
        registerReceiver(finishReceiver, new IntentFilter(
                "destory_activity"));
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A sticky service restarted by the system gets a null intent.
        String action = intent == null ? null : intent.getAction();
        // Null, empty or unknown actions do nothing, so a bare start intent leaves the service
        // idle.
        if (!TextUtils.isEmpty(action)) {
            if("start_timer".equals(action)){
                String orderId = intent.getStringExtra("data");
                startTimer(orderId);
            }else if("get_later_order".equals(action)){
                String orderId = intent.getStringExtra("data");
                getChageOrder(orderId);
            }
        }
    }
    
    /**
     * 启动服务，定时去获取订单，15秒获取一次
     */
    public void startTimer(final String orderId) {
        // One Timer is kept for the life of the service and reused by later start_timer calls;
        // onDestroy cancels it and clears it.
        if (timer == null) {
            timer = new Timer();
        }
        // One poll at a time: a repeated start_timer replaces the running task.
        if (task != null) {
            task.cancel();
        }
        // run executes on the Timer's own thread, so the blocking network call stays off the main
        // thread and only its result is posted.
        task = new TimerTask() {

            @Override
            public void run() {
                Message message = new Message();
                message.what = 0x0101;
                message.obj = CarNetUtil.getChangeOrders(orderId, util
                        .getSessionId());
                System.out.println("============is per 15s==========");
                handler.sendMessage(message);

            }
        };

        if (timer != null) {
            // The first poll fires after 5000 ms and then every pollPeriod, at 5 s, 20 s, 35 s and
            // so on, until cancelled.
            timer.schedule(task, 5 * 1000, pollPeriod);
        }
    }
    /**
     * 在后台线程中获取一次订单
     * @param orderId
     */
    public void getChageOrder(final String orderId) {
        // One-shot fetch on a fresh thread that nothing keeps a reference to; it posts the same
        // 0x0101 message as the timer does.
        new Thread() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 0x0101;
                message.obj = CarNetUtil.getChangeOrders(orderId, util
                        .getSessionId());
                handler.sendMessage(message);
            }
        }.start();
    }
    /**
     * 获取订单的结果处理
     */
    private Handler handler = new Handler() {
        // Runs on the thread that built the service, where Toasts, dialogs and startActivity can
        // be used; both fetch paths deliver here.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0x0101:{
                    // A null result becomes message 0x0102 to this same handler, which shows the
                    // error alert on a later pass.
                    if(msg.obj ==null){
                        System.out.print("msg.obj=null");
                        Message message = new Message();
                        message.what = 0x0102;
                        sendMessage(message);
                        return;
                    }
                    MyOrders ord = (MyOrders)msg.obj;
                    if(ord!=null){
                        // "1" is the success marker; any other result shows the server's message
                        // and leaves polling running.
                        if (("1").equals(ord.getResult())) {
                            // 获取订单数据，只取第一条
                            List<Order> orders = ord.getOrders();
                            // 如果订单存在
                            if (orders != null && orders.size() > 0) {
                                Order order = orders.get(0);
                                // 获取状态
                                int orderState = order.getState();
                                // 订单进入接单状态
                                if (orderState == 2) {
                                    // State 2 ends the watch: the finish screen receives the order
                                    // id, and stopping the service cancels the timer through
                                    // onDestroy.
                                    defaultString = "已经有司机接单";
                                    Intent intent = new Intent(
                                            DuduService.this,
                                            OrderFinishActivity.class);
                                    // Required because the activity is started from a service
                                    // context rather than from an activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("data", order.getId());
                                    startActivity(intent);
                                    stopSelf();
                                } else {
                                    System.out.println("orderState=====>"
                                            + orderState);
                                    // States 10 and above stop without a broadcast, so state 11
                                    // stops; states 0 to 1 and 3 to 9 broadcast and polling goes
                                    // on.
                                    if (orderState >= 10) {
                                        stopSelf();
                                    } else {
                                        Intent intent = new Intent(
                                                "result_get_later_order");
                                        sendBroadcast(intent);
                                    }
                                }
                            } else {
                                // An empty or missing order list is reported with the same
                                // broadcast as a still-pending order.
                                Intent intent = new Intent(
                                        "result_get_later_order");
                                sendBroadcast(intent);
                            }
                        } else {
                            Toast.makeText(DuduService.this, ord
                                    .getMsg(), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
                    break;
                case 0x0102:
                    Common.alert(getString(R.string.cuowu), DuduService.this);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        };
    };


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling drops the scheduled task so that no further polls fire.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        unregisterReceiver(finishReceiver);
    }

    // 广播接收者
    private class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any destory_activity broadcast, whatever its extras, stops the service and with it
            // the polling.
            stopSelf();
        }
    }
}
