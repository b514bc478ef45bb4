/*
 * Builds the shared query-string suffix from the stored context: OS, OS version, app version name
 * and the device's ANDROID_ID, each value URI-encoded. setContext must run before getAddedString.
 */
package com.talvevel.podgate.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The app and device fields every request carries, as form-style "key=value&..." text.
 */
public class AppInfoUtils {

	private static Context context;

	public static void setContext(Context context) {
		AppInfoUtils.context = context;
	}

	public static String getAddedString() {
		String appVersion;
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package leaves app_version empty instead of failing the whole string.
			appVersion = "";
		}
		String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return "os=android"
				+ "&os_version=" + Uri.encode(Build.VERSION.RELEASE)
				+ "&app_version=" + Uri.encode(appVersion)
				+ "&udid=" + Uri.encode(udid);
	}
}
