/*
 * Fetches payment order data and hands it to the UnionPay plugin. onPreExecute shows a wait dialog
 * that cannot be cancelled. doInBackground downloads text from PAA_SERVER_URL plus an id derived
 * from the first argument and stores it in orderInfo. onPostExecute, back on the UI thread, either
 * swaps in an error dialog or passes orderInfo to UPPayAssist.test, and offers a plugin install
 * when that call returns -1. The dialog and orderInfo fields carry the state between these steps.
 */
package com.rallevel.car.union;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.AsyncTask;

import com.rallevel.car.activity.AccountChargeActivity;
import com.unionpay.UPPayAssist.UPPayAssist;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class InitTask extends AsyncTask<Integer, Void, Boolean> {
    public final static String USE_TEST_MODE = "UseTestMode";
    public final static String SP_ID = "SpId";
    public final static String SECURITY_CHIP_TYPE = "SecurityChipType";
    public final static String SYS_PROVIDE = "SysProvide";
    public final static String PAY_DATA = "PayData";

    private AccountChargeActivity activity;

    private AlertDialog dialog;
    /**
     * Stays null unless the download completes, so null here is the error signal.
     */
    private String orderInfo = null;
    /**
     * Base URL read from the dudu.paa system property, with a built-in fallback; the id is
     * appended directly after it.
     */
    private static String PAA_SERVER_URL = System.getProperty("dudu.paa", "http://203.0.113.10:1725/getPaa?id=");

    public InitTask(AccountChargeActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        dialog = new AlertDialog(activity) {
        };
        dialog.setTitle("提示信息");
        dialog.setMessage("请稍等正在获取订单交易信息!");
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(Integer... integers) {
        // Needs at least one argument; calling execute() with none throws here.
        getUrlData(integers[0]);
        // The returned value means failure, so false comes back once data has arrived.
        if (orderInfo != null) {
            return false;
        }
        return true;
    }

    /**
     * @函数名称：needSetProxy
     * @功能描述：判断是否需要设置代理（CMWap或者UniWap时候需要设置代理）
     */
    private boolean needSetProxy(Context context) {
        boolean ret = false;
        ConnectivityManager mgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = mgr.getActiveNetworkInfo();
        // With no active network, or on Wi-Fi, no proxy is used.
        if (mobNetInfo == null || "WIFI".equals(mobNetInfo.getTypeName())) {
            return false;
        }
        // CDMA links use a proxy only when the system reports both a default host and a default
        // port.
        if (mobNetInfo.getSubtypeName().toLowerCase().contains("cdma")) {
            if (Proxy.getDefaultHost() == null || Proxy.getDefaultPort() == -1) {
                return false;
            }
            ret = true;
        } else {
            // Other mobile links use a proxy when their extra info string contains wap.
            if (mobNetInfo.getExtraInfo().contains("wap")) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Boolean isErr) {
        super.onPostExecute(isErr);
        // On failure the wait dialog is replaced by an error dialog whose OK button only dismisses
        // it.
        if (isErr) {
            dialog.dismiss();
            dialog = new AlertDialog(activity) {
            };
            dialog.setTitle("异常提示");
            dialog.setMessage("网络异常，获取订单失败！");
            dialog.setButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            dialog.setCancelable(false);
        } else {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            int ret = UPPayAssist.test(activity, "0009", "00000001", orderInfo);

            // Only -1 is acted on; other return codes get no further handling here.
            if (ret == -1) {
                // 需要重新安装控件
                // 设置按钮的onClick
                DialogInterface.OnClickListener clickedOk = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog instanceof AlertDialog) {
                            UPPayAssist.installUPPayPlugin(activity);
                        }
                    }
                };

                DialogInterface.OnClickListener clickedCancel = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog instanceof AlertDialog) {
                        }
                    }
                };

                String msg = "银联安全支付控件未被正确安装，检查并重新安装？";
                UPPayUtils.showAlertDlg(activity, null, msg, "确定", clickedOk, "取消",
                        clickedCancel);
            }

        }
    }

    public void getUrlData(int position) {
        try {
            // Position 0 requests id 1 and position 4 requests id 5.
            URL myURL = new URL(PAA_SERVER_URL + (position + 1));

            // 需要设置代理的话如下操作
            if (needSetProxy(activity)) {
                // These are JVM-wide system properties, so the proxy also applies to later HTTP
                // connections in the process.
                Properties prop = System.getProperties();
                prop.put("http.proxyHost", Proxy.getDefaultHost());
                prop.put("http.proxyPort", "" + Proxy.getDefaultPort());
            }

            URLConnection ucon = myURL.openConnection();
            // Two-minute connect limit; no read limit is set here.
            ucon.setConnectTimeout(120000);
            InputStream is = ucon.getInputStream();
            int i = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Copies the response one byte at a time until end of stream; toString then decodes it
            // with the platform default charset.
            while ((i = is.read()) != -1) {
                baos.write(i);
            }

            orderInfo = baos.toString();
            is.close();
            baos.close();
        } catch (Exception e) {
            // Any failure, including one thrown by needSetProxy, is only logged, which leaves
            // orderInfo null so that onPostExecute reports the error.
            e.printStackTrace();
        }
    }
}
