/*
 * Parses a server reply whose top-level JSON carries an integer success flag and a message,
 * optionally lifting one nested object into data.
 */
package com.talvevel.touchthesky.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
	public int success;
	public String message;
	public JSONObject data;
	
	public static Response parseFromJsonString(String json_str){
		return parseFromJsonString(json_str, null);
	}
	
	/**
	 * Both success and message are required; if either is missing or json_str is not valid JSON,
	 * the result is null. data stays null when data_key is null or absent.
	 */
	public static Response parseFromJsonString(String json_str, String data_key) {
		Response response;
		try {
			JSONObject objJSON = new JSONObject(json_str);
			response = new Response();
			response.success	= objJSON.getInt("success");
			response.message	= objJSON.getString("message");
			if (data_key != null && objJSON.has(data_key)) {
				response.data = objJSON.getJSONObject(data_key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			response = null;
		}

		return response;	
	}
}
