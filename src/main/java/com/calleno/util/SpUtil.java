/*
 * Single store of the app's settings in the private "calleno" SharedPreferences file. The
 * logged-in user is kept as Gson JSON next to a separate login flag, and getUserIdStr combines the
 * two. City, area and position have defaults, so reads never fail before anything is saved. Every
 * write uses apply, which saves in the background.
 */
package com.calleno.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.calleno.bean.City;
import com.calleno.bean.User;
import com.calleno.ui.base.SelectAreaActivity;
import com.google.gson.Gson;

/**
 * The app's saved settings: the logged-in user, the chosen city and area, and the last position.
 */
public class SpUtil {

	/**
	 * Holds the one instance; getInstance rebuilds it if the application context differs.
	 */
	private static SpUtil sInstance;

	private final Context mContext;
	private final SharedPreferences mSp;

	private SpUtil(Context context) {
		mContext = context;
		mSp = context.getSharedPreferences("calleno", Context.MODE_PRIVATE);
	}

	public static synchronized SpUtil getInstance(Context context) {
		// Keeping the application context avoids holding on to the activity that asked.
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new SpUtil(app);
		}
		return sInstance;
	}

	public boolean isLogin() {
		return mSp.getBoolean("login", false);
	}

	public User getUser() {
		String json = mSp.getString("user", null);
		// Parsed anew on every call, so each call returns a new User object.
		return json == null ? null : new Gson().fromJson(json, User.class);
	}

	public void setUser(User user) {
		// Saving a user also sets the login flag, so setUser is what logs a user in.
		mSp.edit().putString("user", new Gson().toJson(user)).putBoolean("login", true).apply();
	}

	public String getUserIdStr() {
		User user = getUser();
		// Yields an empty id unless the flag is set, a user is stored and that user has a u_id.
		return isLogin() && user != null && user.u_id != null ? user.u_id : "";
	}

	public String getName() {
		return mSp.getString("name", "");
	}

	public void setName(String name) {
		mSp.edit().putString("name", name).apply();
	}

	public String getMobile() {
		return mSp.getString("mobile", "");
	}

	public void setMobile(String mobile) {
		mSp.edit().putString("mobile", mobile).apply();
	}

	public String getAvatar() {
		return mSp.getString("avatar", "");
	}

	public void setAvatar(String avatar) {
		mSp.edit().putString("avatar", avatar).apply();
	}

	public String getCityId() {
		return mSp.getString("cityId", "137");
	}

	public String getCityName() {
		return mSp.getString("cityName", "南京");
	}

	public void setCity(City city) {
		mSp.edit().putString("cityId", city.cityId).putString("cityName", city.cityName).apply();
	}

	public String getArea() {
		return mSp.getString("area", SelectAreaActivity.WHOLE_CITY);
	}

	public void setArea(String area) {
		mSp.edit().putString("area", area).apply();
	}

	public double getLatD() {
		// SharedPreferences has no double type, so the raw bits of the double are stored as a
		// long; a missing value reads back as 0.0.
		return Double.longBitsToDouble(mSp.getLong("lat", 0));
	}

	public double getLngD() {
		return Double.longBitsToDouble(mSp.getLong("lng", 0));
	}

	public void setLatLng(double lat, double lng) {
		mSp.edit().putLong("lat", Double.doubleToLongBits(lat))
				.putLong("lng", Double.doubleToLongBits(lng)).apply();
	}

	/**
	 * Forgets the user and what belongs to the account; city, area and position stay.
	 */
	public void logout() {
		mSp.edit().putBoolean("login", false).remove("user").remove("name")
				.remove("mobile").remove("avatar").apply();
	}
}
