/*
 * Receives the payment plugin's result broadcast, logs the PayResult extra, and shows a one-button
 * dialog for success, failure or cancellation.
 */
package com.rallevel.car.union;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

public class PayResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String payResult = intent.getStringExtra("PayResult");
        Log.e("uppay", "收到来自插件的intent:" + payResult);
        // Matched case-sensitively against success, fail and cancel; any other value, or a missing
        // extra, is only logged.
        if ("success".equals(payResult)) {
            Log.i("UPPayDemo", "支付成功");
            showResultDialog("支付成功", context);

        } else if ("fail".equals(payResult)) {
            Log.i("UPPayDemo", "支付失败");
            showResultDialog("支付失败", context);

        } else if ("cancel".equals(payResult)) {
            Log.i("UPPayDemo", "支付取消");
            showResultDialog("支付取消", context);
        }

    }

    /**
     * @param msg
     * @函数名称：showResultDialog
     * @功能描述：支付结果弹出框
     * @参数及返回值说明：msg 需要显示的支付支付结果
     */
    public void showResultDialog(String msg, Context context) {

        Log.i("UPPayDemo", "showResultDialog +++");
        // The OK button only dismisses the dialog; nothing else follows from the result.
        DialogInterface.OnClickListener clickedOk = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog instanceof AlertDialog) {
                    dialog.dismiss();
                }
            }
        };
        // Passes no title and no second button, so the user sees just the message and OK.
        UPPayUtils
                .showAlertDlg(context, null, msg, "确定", clickedOk, null, null);
        Log.i("UPPayDemo", "showResultDialog ---");
    }
}
