/*
 * Wraps the reply JSON and reads parts of it: raw objects and arrays, plain strings, or values
 * that Gson maps into the type of a TypeToken.
 */
package com.calleno.net;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A successful reply of the server, read by key.
 */
public class BaseResponse {

	private final JSONObject mParent;

	public BaseResponse(JSONObject parent) {
		mParent = parent;
	}

	/**
	 * The array under key as the given type, or null when the key is missing.
	 */
	public <T> T getListResponse(String key, TypeToken<T> typeToken) {
		JSONArray array = mParent.optJSONArray(key);
		// Gson parses the array's JSON text, so a present but empty array gives an empty value
		// rather than null.
		return array == null ? null : new Gson().<T>fromJson(array.toString(), typeToken.getType());
	}

	public <T> T getListResponse(TypeToken<T> typeToken) {
		return getListResponse("data", typeToken);
	}

	/**
	 * The object under "data" as the given type, or null when it is missing.
	 */
	public <T> T getResponse(TypeToken<T> typeToken) {
		JSONObject data = getData();
		return data == null ? null : new Gson().<T>fromJson(data.toString(), typeToken.getType());
	}

	public JSONObject getData() {
		return mParent.optJSONObject("data");
	}

	public JSONArray getDataArr() {
		return mParent.optJSONArray("data");
	}

	public JSONObject getParent() {
		return mParent;
	}

	public String getSimpleDataStr(String key) {
		// optString gives an empty string, not null, for a missing key.
		return mParent.optString(key);
	}
}
