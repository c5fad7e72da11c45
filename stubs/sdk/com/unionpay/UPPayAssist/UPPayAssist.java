// Stand-in for the UnionPay payment plugin (billing). It never pays: it answers with the plugin's
// result broadcast, PayResult "cancel", and returns 0.
package com.unionpay.UPPayAssist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class UPPayAssist {
	/** For tests only: the PayResult sent ("success", "fail", "cancel"), or null for a missing plugin (-1). */
	public static String answer = "cancel";

	public static int startPay(Activity activity, String spId, String sysProvide, String orderInfo) {
		return pay(activity);
	}

	public static int test(Context context, String spId, String sysProvide, String orderInfo) {
		return pay(context);
	}

	public static void installUPPayPlugin(Context context) {
	}

	private static int pay(Context context) {
		if (answer == null) {
			return -1;
		}
		context.sendBroadcast(new Intent("com.unionpay.uppay.payResult").putExtra("PayResult", answer));
		return 0;
	}
}
