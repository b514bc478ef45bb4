package com.talvevel.podgate.common.views;

/**
 * Holds the scroll lock that a popup takes while it shows; no sliding layout is built in this app.
 */
public class GestureSlidingLayout {

	private static boolean scrollLock;

	public static void setScrollLock(boolean lock) {
		scrollLock = lock;
	}
}
