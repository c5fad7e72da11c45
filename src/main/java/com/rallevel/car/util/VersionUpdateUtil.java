/*
 * Compares the version stored under "androidCurVersion" with the installed versionName and shows
 * an update dialog with the stored text only when the stored version is newer. Accepting opens the
 * stored update URL. Declining closes the dialog and, when the stored force flag is true, also
 * finishes the activity.
 */
package com.rallevel.car.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * 版本检查：服务器版本（androidCurVersion）比本机新时提示更新
 */
public class VersionUpdateUtil {

	public static void isHasNewVersion(final PreferenceUtil util, final Activity activity) {
		String curVersion;
		try {
			curVersion = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Without the installed version no comparison is possible, so no dialog is shown.
			return;
		}
		if (compare(util.getValueByKey("androidCurVersion", ""), curVersion) <= 0)
			return;
		final boolean force = util.getValueByKey("isAndroidForceUpdate", false);
		new AlertDialog.Builder(activity)
				.setTitle("版本更新")
				.setMessage(util.getValueByKey("androidUpdateContent", ""))
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse(util.getValueByKey("androidUpdateUrl", ""))));
					}
				})
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (force)
							activity.finish();
					}
				}).show();
	}

	// 按段比较版本号，如 1.10 > 1.9
	static int compare(String v1, String v2) {
		String[] a = v1 == null ? new String[0] : v1.split("\\.");
		String[] b = v2 == null ? new String[0] : v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// A part missing from the shorter string counts as 0, so "2" equals "2.0".
			int x = i < a.length ? toInt(a[i]) : 0;
			int y = i < b.length ? toInt(b[i]) : 0;
			if (x != y)
				return x < y ? -1 : 1;
		}
		return 0;
	}

	private static int toInt(String s) {
		// Non-digits are stripped, so "3beta" counts as 3 and an empty or letters-only part counts
		// as 0. A missing stored version therefore compares as 0 and shows no dialog.
		String d = s.replaceAll("\\D", "");
		return d.length() == 0 ? 0 : Integer.parseInt(d);
	}
}
