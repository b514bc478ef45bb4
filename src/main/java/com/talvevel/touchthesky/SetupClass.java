package com.talvevel.touchthesky;

import android.content.Context;

import com.talvevel.podgate.common.utils.AppInfoUtils;
import com.talvevel.podgate.common.utils.ResizeUtils;
import com.talvevel.podgate.common.utils.SharedPrefsUtils;
import com.talvevel.podgate.common.utils.ToastUtils;

/**
 * Gives the podgate helpers their context. Every page calls it, so it may run many times.
 */
public class SetupClass {

	public static void setupApplication(MainActivity activity) {
		Context context = activity.getApplicationContext();
		ToastUtils.setContext(context);
		SharedPrefsUtils.setContext(context);
		AppInfoUtils.setContext(context);
		ResizeUtils.setBasicValues(activity, 640);
	}
}
