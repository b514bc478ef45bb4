/*
 * Parses a photo record, including an optional nested reward photo and language-specific mission
 * image and share links, and persists a single current photo in preferences under its own key.
 * Parsing uses the lenient opt accessors, so missing fields become defaults rather than errors.
 */
package com.talvevel.touchthesky.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.talvevel.common.log.OLog;
import com.talvevel.podgate.common.utils.SerializeUtils;
import com.talvevel.podgate.common.utils.SharedPrefsUtils;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TouchPic implements Serializable {
	private static final long		serialVersionUID	= 1L;

	private static final String		KEY_NAME			= "touchpic";
	private static final String		PREF_NAME			= "TouchTheSky";

	public int						indexno;
	public int						mission_id;
	public String					mission_title_img;
	public int						user_id;
	public String					url;
	public float					rating;
	public int						created_at_lt;
	public int						created_at_utc;
	public String					accused_count;
	public float					latitude;
	public float					longitude;
	public String					location_string;
	public TouchPic					rewardTargetPic;
	public String					user_nick;
	public String					share_scheme_uri;

	public transient Bitmap			bitmapMission;
	public transient Bitmap			bitmapPic;

	/**
	 * Returns null only when json_str is not valid JSON, because parseFromJsonObject itself never
	 * throws.
	 */
	public static TouchPic parseFromJsonString(String json_str) {
		TouchPic pic = null;
		try {
			JSONObject obj = new JSONObject(json_str);
			pic = parseFromJsonObject(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pic;
	}
	
	public static TouchPic parseFromJsonObject(JSONObject obj){
		TouchPic touchpic = new TouchPic();
		// Missing numeric fields become 0 and missing strings "", except rating, latitude and
		// longitude, which become NaN because optDouble without a fallback returns NaN.
		touchpic.indexno		= obj.optInt("indexno");
		touchpic.mission_id		= obj.optInt("mission_id");
		touchpic.user_id		= obj.optInt("user_id");
		touchpic.url			= obj.optString("url");
		touchpic.rating			= (float) obj.optDouble("rating");

		touchpic.created_at_lt	= obj.optInt("created_at_lt");
		touchpic.created_at_utc	= obj.optInt("created_at_utc");
		touchpic.accused_count	= obj.optString("accused_count");

		touchpic.latitude		= (float) obj.optDouble("latitude");
		touchpic.longitude		= (float) obj.optDouble("longitude");
		touchpic.location_string = obj.optString("location_string");
		if (obj.has("user_nick")){
			touchpic.user_nick = obj.optString("user_nick");
		}
		// The reward photo is parsed with this same method, so it may itself carry a nested
		// rewardpic.
		if (obj.optJSONObject("rewardpic") != null){
			touchpic.rewardTargetPic = parseFromJsonObject(obj.optJSONObject("rewardpic"));
		}
		
		// Only Korean devices read the ko fields; every other language reads en with no fallback,
		// e.g. a Korean device reads mission_title_ko_img and share_ko_scheme_uri.
		String lang	= "en";
		if(Locale.getDefault().getLanguage().contentEquals("ko"))
			lang	= "ko";
		
		final String mission_img_field = "mission_title_" + lang + "_img";
		// When the field is absent the value stays null, not the empty string used for other
		// missing fields.
		if (obj.has(mission_img_field))
			touchpic.mission_title_img = obj.optString(mission_img_field);
		
		final String share_scheme_uri_field	= "share_" + lang + "_scheme_uri";
		if (obj.has(share_scheme_uri_field))
			touchpic.share_scheme_uri	= obj.optString(share_scheme_uri_field);
		
		return touchpic;
		
		
	}
	
	/**
	 * Overwrites any photo stored earlier; only one is kept under the touchpic key.
	 */
	public static void save(Context context, TouchPic touchpic) {
		SharedPrefsUtils.setContext(context);
		String str_touchpic = SerializeUtils.objectToString(touchpic);
		SharedPrefsUtils.addDataToPrefs(PREF_NAME, KEY_NAME, str_touchpic);
		OLog.i("Touch" + TouchPic.KEY_NAME + "::save " + str_touchpic);
	}

	/**
	 * Returns null when nothing is stored.
	 */
	public static TouchPic restore(Context context) {
		SharedPrefsUtils.setContext(context);
		TouchPic current = null;
		if (SharedPrefsUtils.checkPrefs(PREF_NAME, KEY_NAME)) {
			String str_touchpic = SharedPrefsUtils.getStringFromPrefs(PREF_NAME, KEY_NAME);
			current = (TouchPic) SerializeUtils.stringToObject(str_touchpic);
			OLog.i("Touch" + TouchPic.KEY_NAME + "::restore " + str_touchpic);
		}
		return current;
	}

	public static void clear(Context context) {
		SharedPrefsUtils.setContext(context);
		OLog.i("Touch" + TouchPic.KEY_NAME + ":: clear");
		SharedPrefsUtils.removeVariableFromPrefs(PREF_NAME, KEY_NAME);
	}
}
