/*
 * Shows short toasts from anywhere through one stored context, which setContext must provide
 * before either showToast call.
 */
package com.talvevel.podgate.common.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	private static Context context;

	public static void setContext(Context context) {
		ToastUtils.context = context;
	}

	public static void showToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
