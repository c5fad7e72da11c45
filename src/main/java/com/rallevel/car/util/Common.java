/*
 * Holds the server base address and three helpers. The first is a blocking GET that returns the
 * body as text; the second is a one-button alert. The third shows a progress dialog on creation
 * and returns it, so the caller must dismiss it.
 */
package com.rallevel.car.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Common {
	// 服务器地址，可由系统属性 dudu.server 指定
	public static String IP = System.getProperty("dudu.server", "http://127.0.0.1:8080");

	/**
	 * GET 请求，返回 UTF-8 文本；失败（含非 200）返回 null
	 */
	public static String Geturl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// The connect and the read each time out after 10 s; the exception path then returns
			// null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 yields null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			is.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static void alert(String msg, Context context) {
		new AlertDialog.Builder(context).setMessage(msg)
				.setPositiveButton("确定", null).show();
	}

	public static ProgressDialog getpd(Context context, String title, String msg) {
		return ProgressDialog.show(context, title, msg);
	}
}
