/*
 * Thin wrappers over private SharedPreferences files, opened by name from the context given once
 * to setContext. Writes use commit, so they reach storage before the call returns; a missing key
 * reads as null.
 */
package com.talvevel.podgate.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtils {

	private static Context context;

	public static void setContext(Context context) {
		SharedPrefsUtils.context = context;
	}

	private static SharedPreferences getPrefs(String prefName) {
		return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}

	public static void addDataToPrefs(String prefName, String key, String value) {
		getPrefs(prefName).edit().putString(key, value).commit();
	}

	public static boolean checkPrefs(String prefName, String key) {
		return getPrefs(prefName).contains(key);
	}

	public static String getStringFromPrefs(String prefName, String key) {
		return getPrefs(prefName).getString(key, null);
	}

	public static void removeVariableFromPrefs(String prefName, String key) {
		getPrefs(prefName).edit().remove(key).commit();
	}
}
