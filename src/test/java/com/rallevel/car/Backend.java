package com.rallevel.car;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rallevel.car.activity.R;
import com.rallevel.car.util.Common;
import com.rallevel.car.util.PreferenceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.DuduServer;

import java.net.ServerSocket;

/** The tests' backend (one server stand-in per class loader on a free port, Common.IP and the PAA setting pointed at it) and their shared steps. */
public final class Backend {
	private static DuduServer server;

	public static synchronized DuduServer get() {
		if (server == null) {
			try {
				server = DuduServer.start(0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			String base = "http://127.0.0.1:" + server.port();
			System.setProperty("dudu.server", base);
			System.setProperty("dudu.paa", base + "/getPaa?id=");
			Common.IP = base;
		}
		return server;
	}

	/** Signs in as the seeded account, whose session holds the past orders. */
	public static DuduServer signedIn() {
		DuduServer s = get();
		PreferenceUtil util = new PreferenceUtil(RuntimeEnvironment.getApplication());
		util.putString("session_id", "S1001");
		util.putString("username", "13800000000");
		return s;
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	public static void until(java.util.concurrent.Callable<Boolean> done) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!done.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out");
				}
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the steps with Common.IP at a closed port. */
	public static void offline(Runnable steps) throws Exception {
		String ip = Common.IP;
		try (ServerSocket s = new ServerSocket(0)) {
			Common.IP = "http://127.0.0.1:" + s.getLocalPort();
		}
		try {
			steps.run();
		} finally {
			Common.IP = ip;
		}
	}

	/** The network-error alert is showing. */
	public static boolean alerted() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && RuntimeEnvironment.getApplication().getString(R.string.cuowu).equals(String.valueOf(shadowOf(d).getMessage()));
	}

	public static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
