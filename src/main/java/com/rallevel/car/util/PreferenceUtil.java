/*
 * Wraps one private shared-preferences file that the whole app uses for strings and booleans.
 * Writes commit synchronously, so a value written can be read back at once.
 */
package com.rallevel.car.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 共享数据，全应用一个文件
 */
public class PreferenceUtil {
	private static final String NAME = "dudu_car";
	private SharedPreferences sp;

	public PreferenceUtil(Context context) {
		sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public String getValueByKey(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public boolean getValueByKey(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public void putString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public String getSessionId() {
		// An empty string means no session is stored; callers still send it as is.
		return sp.getString("session_id", "");
	}
}
