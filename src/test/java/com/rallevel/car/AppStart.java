/*
 * Starts the server from Backend, optionally simulates a GPS fix, then builds the launcher screen
 * and follows each activity it starts. The old screen is paused before the new one is set up and
 * stopped after it. Polling ends once twenty 50 ms polls in a row find nothing started and the
 * main looper idle, or after sixty seconds. The current screen's decor view is then walked for
 * visible texts, along with the latest dialog if it is still showing, and drawn into a PNG.
 */
package com.rallevel.car;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallevel.car.activity.DuduCarActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (no test): runs the app from its launcher against the server
 * stand-in, follows each screen it opens, and once it waits for the user prints the shown
 * screen's texts and saves it to target/start.png. -Dstart.lat / -Dstart.lng give a location fix.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// Called first so that Common.IP points at the local server before any screen sends a
		// request.
		Backend.get();
		String lat = System.getProperty("start.lat"), lng = System.getProperty("start.lng");
		// A fix is simulated only when both properties are set; a non-numeric value makes
		// Double.parseDouble throw NumberFormatException.
		if (lat != null && lng != null) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.parseDouble(lat));
			fix.setLongitude(Double.parseDouble(lng));
			fix.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		}
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(DuduCarActivity.class).setup();
		// Waiting for the user: nothing started and the main looper quiet for a second.
		int quiet = 0;
		// quiet counts consecutive idle polls with nothing started, so 20 polls with a 50 ms sleep
		// each make roughly one quiet second; the 60 s deadline ends a screen that keeps posting
		// work.
		for (long end = System.currentTimeMillis() + 60000; quiet < 20 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity removes the intent it returns, so each started screen is
			// followed only once.
			Intent next = shadowOf(screen.get()).getNextStartedActivity();
			if (next != null) {
				ActivityController<? extends Activity> prev = screen.pause();
				// The intent is passed along so the new screen sees its extras; asSubclass throws
				// ClassCastException if the named class is not an Activity.
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
				prev.stop();
				// Only a finishing screen is destroyed; one left behind in the back stack stays
				// stopped.
				if (prev.get().isFinishing())
					prev.destroy();
				// The new screen may still post work, so the quiet count starts over.
				quiet = 0;
			} else {
				// Any poll that finds pending work resets the count to zero.
				quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			}
		}
		Activity shown = screen.get();
		System.out.println("== " + shown.getClass().getSimpleName());
		View decor = shown.getWindow().getDecorView();
		print(decor);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView());
		}
		// The decor view was laid out by setup(); Bitmap.createBitmap throws
		// IllegalArgumentException on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException.
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * Walks depth first. isShown is false for a view whose ancestor is hidden, so a hidden subtree
	 * is skipped whole, and empty texts are not printed.
	 */
	static void print(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
