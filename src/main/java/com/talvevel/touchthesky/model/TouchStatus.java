/*
 * Holds the app's current progress state, pending reward and other notifications, and a timeline
 * URL, saved as one serialized object in preferences. The status and notification setters save
 * immediately, while setTimelineUrl only changes memory until another setter or save runs.
 */
package com.talvevel.touchthesky.model;

import android.content.Context;

import com.talvevel.podgate.common.utils.SerializeUtils;
import com.talvevel.podgate.common.utils.SharedPrefsUtils;

import java.io.Serializable;

public class TouchStatus implements Serializable {
	
	private static final long	serialVersionUID	= -4519483234689449771L;
	private static final String		KEY_NAME			= "currentStatus";
	private static final String		PREF_NAME			= "TouchTheSky";

	private transient Context	context; 
	
	public enum Status {
		NONE,
		MISSION_RECEIVED,
		CAMERA_OPENED,
		ON_UPLOADING,
		UPLOAD_COMPLETED,
		REWARDPIC_READY,
		REWARDPIC_RECEIVED,
		REWARDPIC_OPENED
	}

	private Status			touchStatus;
	private TouchNotification rewardNotification;
	private TouchNotification otherNotification;
	private String				timelineUrl;
	
	/**
	 * New instances start at NONE with the default timeline URL; restore also uses this when
	 * nothing usable is stored.
	 */
	public TouchStatus(Context context){ 
		setContext(context);
		SharedPrefsUtils.setContext(context);
		
		touchStatus 			= Status.NONE;
		timelineUrl 			= "http://android.app.example/ci/touchpics/timeline";
	}
	
	public static void save(TouchStatus status){
		String str_status = SerializeUtils.objectToString(status);
		// A null serialization leaves the previously stored status in place.
		if (str_status != null) {
			SharedPrefsUtils.addDataToPrefs(PREF_NAME, KEY_NAME, str_status);
		}
	}
	
	/**
	 * Unlike clear, restore does not set the prefs context before checkPrefs, so SharedPrefsUtils
	 * must already have a context from an earlier call.
	 */
	public static TouchStatus restore(Context context){
		TouchStatus status;

		if (SharedPrefsUtils.checkPrefs(PREF_NAME, KEY_NAME)) {
			String str_status = SharedPrefsUtils.getStringFromPrefs(PREF_NAME, KEY_NAME);
			if (str_status == null) {
				status = new TouchStatus(context);
			} else {
				status = (TouchStatus) SerializeUtils.stringToObject(str_status);
			}
		} else {
			status = new TouchStatus(context);
		}

		return status;
	}
	
	public static void clear(Context context){
		SharedPrefsUtils.setContext(context);
		SharedPrefsUtils.removeVariableFromPrefs(PREF_NAME, KEY_NAME);
	}
	
	
	public Status getTouchStatus() {
		return touchStatus;
	}
	/**
	 * Each status change is written through at once, so the stored state follows every transition.
	 */
	public void setTouchStatus(Status tk_status) {
		this.touchStatus = tk_status;
		save(this);
	}
	public String getTimelineUrl() {
		return timelineUrl;
	}
	public void setTimelineUrl(String timelineUrl) {
		this.timelineUrl = timelineUrl;
	}

	/**
	 * Leaves every field null, including touchStatus and timelineUrl.
	 */
	protected TouchStatus() {
	}


	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}

	public TouchNotification getRewardNotification() {
		return rewardNotification;
	}
	public void setRewardNotification(TouchNotification rewardPush) {
		this.rewardNotification = rewardPush;
		save(this);
	}

	public TouchNotification getOtherNotification() {
		return otherNotification;
	}
	public void setOtherNotification(TouchNotification push) {
		this.otherNotification = push;
		save(this);
	}

	
	

	
	
}
