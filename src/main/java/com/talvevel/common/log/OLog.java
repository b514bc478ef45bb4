/*
 * Static logging shortcuts that send each message to the Android log under one fixed tag, with one
 * method per level, and only while the DEBUG switch is on.
 */
package com.talvevel.common.log;

/**
 * 로그출력용 유틸
 */
public class OLog {

	private final static String LOGTAG = "oddm";

	public static final boolean DEBUG = false;

	public static void i(String log) {
		if (DEBUG) android.util.Log.i(LOGTAG, log);
	}
	
	public static void e(String log) {
		if (DEBUG) android.util.Log.e(LOGTAG, log);
	}
	
	public static void w(String log) {
		if (DEBUG) android.util.Log.w(LOGTAG, log);
	}
	
	public static void d(String log) {
		if (DEBUG) android.util.Log.d(LOGTAG, log);
	}
	
	public static void v(String log) {
		if (DEBUG) android.util.Log.v(LOGTAG, log);
	}
	
}
