/*
 * Parses the user's account and credential fields from JSON and keeps one current user serialized
 * in preferences, with save, restore and clear working on the same key.
 */
package com.talvevel.touchthesky.model;

import android.content.Context;

import com.talvevel.common.log.OLog;
import com.talvevel.podgate.common.utils.SerializeUtils;
import com.talvevel.podgate.common.utils.SharedPrefsUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TouchUser implements Serializable {

	private static final long		serialVersionUID	= 1L;
	private static final String		KEY_NAME			= "currentUser";
	private static final String		PREF_NAME			= "TouchTheSky";
	

	public int						indexno;
	public String					email;
	public String					nick;
	public int						created_at;
	public int						last_signed_in_at;
	public int						visit_count;
	public int						level;

	public String					verify_key;
	public String					udid;
	public String					user_token;
	
	/**
	 * Returns null for invalid JSON and also when parseFromJsonObject rejects the object.
	 */
	public static TouchUser parseFromJsonString(String json_str) {
		TouchUser user = null;
		try {
			JSONObject obj = new JSONObject(json_str);
			user = parseFromJsonObject(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}
	
	/**
	 * All ten fields are required: if any one is missing, the catch discards the half-filled user
	 * and returns null.
	 */
	public static TouchUser parseFromJsonObject(JSONObject obj){
		TouchUser user = new TouchUser();
		try {
			user.indexno			= obj.getInt("indexno");
			user.email				= obj.getString("email");
			user.nick				= obj.getString("nick");
			user.created_at			= obj.getInt("created_at");
			user.last_signed_in_at	= obj.getInt("last_signed_in_at");
			user.visit_count		= obj.getInt("visit_count");
			user.level				= obj.getInt("level");
			user.verify_key			= obj.getString("verify_key");
			user.udid				= obj.getString("udid");
			user.user_token			= obj.getString("user_token");
		} catch (JSONException e) {
			e.printStackTrace();
			user = null;
		}
		return user;
	}
	
	/**
	 * Replaces any user stored earlier under the same key.
	 */
	public static void save(Context context, TouchUser user) {
		SharedPrefsUtils.setContext(context);
		String str_user = SerializeUtils.objectToString(user);
		SharedPrefsUtils.addDataToPrefs(PREF_NAME, KEY_NAME, str_user);
		// the serialized user holds the token and verify key, so it is not logged
		OLog.i("TouchUser::save");
	}

	/**
	 * Returns null when no user is stored; like save, it logs only a tag, not the restored data.
	 */
	public static TouchUser restore(Context context) {
		SharedPrefsUtils.setContext(context);
		TouchUser current = null;
		if (SharedPrefsUtils.checkPrefs(PREF_NAME, KEY_NAME)) {
			String str_user = SharedPrefsUtils.getStringFromPrefs(PREF_NAME, KEY_NAME);
			current = (TouchUser) SerializeUtils.stringToObject(str_user);
			OLog.i("TouchUser::restore");
		}
		return current;
	}

	/**
	 * Removes only the entry under the currentUser key.
	 */
	public static void clear(Context context) {
		SharedPrefsUtils.setContext(context);
		OLog.i("TouchUser:: clear");
		SharedPrefsUtils.removeVariableFromPrefs(PREF_NAME, KEY_NAME);
	}
	
}
