/*
 * Reports whether a package is installed by asking the PackageManager for it and treating
 * NameNotFoundException as absent.
 */
package com.talvevel.podgate.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

	public static boolean checkApplicationInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
