/*
 * Builds a push notification model from JSON: title, message, uri and type are required, the rest
 * are optional with defaults, and the sound and vibrate flags are folded into a single notiType
 * code.
 */
package com.talvevel.touchthesky.model;

import com.talvevel.common.log.OLog;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TouchNotification implements Serializable {

	private static final long	serialVersionUID	= 6380789356335641058L;

	public int					notiType; // -1: both, 1: sound only, 2: vibrate
											// only, 4: silent
	public String				type;
	public String				title;
	public String				message;
	public String				uri;
	public float				latitude;
	public float				longitude;
	public String				locationString;
	public String				thumbUrl;
	public int					push_id;
	public int					created_at;
	public int					touchpic_id;
	
	public static TouchNotification createFromJsonString(String str){
		TouchNotification push;
		try {
			JSONObject objJSON = new JSONObject(str); 
			push = createFromJsonObject(objJSON);
		} catch (JSONException e) {
			e.printStackTrace(); 	
			push = null;
		}
		return push;
	}
	
	/**
	 * Any missing required field makes the JSONException path return null instead of a partly
	 * filled object.
	 */
	public static TouchNotification createFromJsonObject(JSONObject objJSON){
		TouchNotification push = new TouchNotification();
		try {
			// required
			push.title		= objJSON.getString("title");
			push.message	= objJSON.getString("message");
			push.uri		= objJSON.getString("uri");

			push.type		= objJSON.getString("type");

			// Coordinates arrive as strings and are parsed. A missing or unreadable one becomes
			// 999, the invalid-location marker noted below.
			if (objJSON.has("latitude")) {
				// optDouble also yields 999 when the value cannot be read as a number, e.g. "abc".
				push.latitude = (float) objJSON.optDouble("latitude", 999);
			} else {
				push.latitude = 999;
			}
			OLog.i("createFromJsonString :" + push.latitude);
			// 999 = it means invalid location. 
			if (objJSON.has("longitude")) {
				push.longitude = (float) objJSON.optDouble("longitude", 999);
			} else {
				push.longitude = 999;
			}

			if (objJSON.has("location_string")) {
				push.locationString = objJSON.getString("location_string");
			}

			if (objJSON.has("thumb_url")) {
				push.thumbUrl = objJSON.getString("thumb_url");
			}

			// An absent sound or vibrate key counts as false.
			boolean sound = false, vibrate = false;
			if (objJSON.has("sound")) {
				sound = objJSON.getBoolean("sound");
			}
			if (objJSON.has("vibrate")) {
				vibrate = objJSON.getBoolean("vibrate");
			}

			// push_id takes push_id first, then indexno, and stays 0 when both are absent.
			if (objJSON.has("push_id")) {
				push.push_id = objJSON.getInt("push_id");
			} else if (objJSON.has("indexno")){
				push.push_id = objJSON.getInt("indexno");
			}
			if (objJSON.has("created_at")) {
				push.created_at = objJSON.getInt("created_at");
			}
			if (objJSON.has("touchpic_id")) {
				push.touchpic_id = objJSON.getInt("touchpic_id");
			}
			
			OLog.e("TouchNotification::parseFrom, touchpic_id: " +push.touchpic_id);
			// Flags map to notiType: both on gives -1, sound only 1, vibrate only 2, and neither
			// keeps 4.
			push.notiType = 4; // default
			
			if (sound && vibrate) push.notiType = -1;
			else if (sound) push.notiType = 1;
			else if (vibrate) push.notiType = 2;
			
		} catch (JSONException e) {
			e.printStackTrace();
			push = null;
		}
		
		return push;
	}
	
}
