/*
 * Parses a mission from JSON, with a title chosen by device language, keeps a short static queue
 * of recent missions, and persists the current mission in preferences. save copies the static
 * queue into the mission so the queue is stored with it, and restore puts it back into the static
 * field. enqueue only changes memory, so a save must follow for the queue to persist.
 */
package com.talvevel.touchthesky.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.talvevel.common.log.OLog;
import com.talvevel.podgate.common.utils.SerializeUtils;
import com.talvevel.podgate.common.utils.SharedPrefsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TouchMission implements Serializable {

	private static final long		serialVersionUID	= 1L;
	private static final String		KEY_NAME			= "currentMission";
	private static final String		PREF_NAME			= "TouchTheSky";
	private static final int		QUEUE_SIZE			= 3;

	public int						indexno;
	public static ArrayList<TouchMission>	queued             = new ArrayList<TouchMission>();
	public String					title;
	public String					title_img;
	public transient Bitmap			bitmapTitle;
	public enum QueueResponse{
		OK,
		DUPLICATED,
		FAIL	
	}
	
	/**
	 * Per-instance copy of the static queue, filled only by save so that it travels inside the
	 * serialized mission.
	 */
	protected ArrayList<TouchMission>	_queued = new ArrayList<TouchMission>();

	public static TouchMission parseFromJsonString(String json_str) {
		TouchMission mission;
		try {
			JSONObject objMission = new JSONObject(json_str);
			
			mission			= new TouchMission();
			mission.indexno	= objMission.getInt("indexno");
			
			// Any language other than Korean reads the English keys, e.g. an "en" or "fr" device
			// reads "title_en" and "title_en_img".
			String lang = Locale.getDefault().getLanguage().equals("ko")? "ko" : "en";
			mission.title		= objMission.getString("title_" + lang);
			mission.title_img	= objMission.getString("title_" + lang + "_img");
			
			// if user's phone is not Korean, English title should come. If English was not ready, Korean title come instead.
			if (!lang.equals("ko") && (mission.title_img == null || mission.title_img.equals(""))){
				// If a required key such as "title_en" is absent, getString throws before this
				// fallback is reached and the whole mission becomes null.
				lang = "ko";
				mission.title		= objMission.getString("title_" + lang);
				mission.title_img	= objMission.getString("title_" + lang + "_img");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			mission = null;
		}

		return mission;
	}
	
	public static void save(Context context, TouchMission mission){
		SharedPrefsUtils.setContext(context);
		mission._queued = queued;
		String str_mission = SerializeUtils.objectToString(mission);
		SharedPrefsUtils.addDataToPrefs(PREF_NAME, KEY_NAME, str_mission);
		OLog.i(TouchMission.class.getSimpleName() + "::save " + mission.title);
	}
	
	public static TouchMission restore(Context context){
		SharedPrefsUtils.setContext(context);
		TouchMission mission = null;
		if (SharedPrefsUtils.checkPrefs(PREF_NAME, KEY_NAME)){
			String str_mission = SharedPrefsUtils.getStringFromPrefs(PREF_NAME, KEY_NAME);
			mission = (TouchMission) SerializeUtils.stringToObject(str_mission);
			// A stored mission without a queue leaves the current static queue untouched.
			if (mission._queued != null) queued = mission._queued;
		}
		return mission;
	}
	
	public static void clear(Context context){
		SharedPrefsUtils.setContext(context);
		SharedPrefsUtils.removeVariableFromPrefs(PREF_NAME, KEY_NAME);
	}
	
	public static QueueResponse enqueue(TouchMission mission){
		if (mission != null){
			int queue_size = queued.size();
			for (int i = 0; i < queue_size; ++i) {
				TouchMission item = queued.get(i);
				if (item != null) OLog.i("saved mission :: " + i + " = " + item.title);
				else {
					OLog.e("queued mission is null");
					queued.remove(i);
					continue;
				}
				// Missions are matched by indexno, so a second mission with the same indexno is
				// rejected even if its title differs.
				if (item.indexno == mission.indexno) {
					return QueueResponse.DUPLICATED;
				}
			}

			// Example: with [A, B, C] queued, enqueueing D removes A and yields [B, C, D].
			if(queued.size() == QUEUE_SIZE) queued.remove(0); // remove the first item in queue
			queued.add(mission);
			return QueueResponse.OK;
		}

		OLog.e("enqueue error");
		return QueueResponse.FAIL;
	}
	
}
