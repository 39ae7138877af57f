package com.calleno.bean;

import com.baidu.mapapi.model.LatLng;

import java.io.Serializable;

/**
 * 餐厅位置实体
 * 
 */
public class MapShop implements Serializable{

	public String Xzuobiao;
	public String Yzuobiao;
	public String shop_id;

	// 覆盖物位置图标
	public int locationIcon;
	
	/**
	 * Yzuobiao is latitude and Xzuobiao is longitude. Text that is not a number, or a missing field,
	 * is logged and read as 0.0, so a bad field gives a point at 0 on that axis.
	 */
	public LatLng getLatLng() {
		double latitude = 0.0;
		try {
			latitude = Double.parseDouble(Yzuobiao);
		} catch (NumberFormatException | NullPointerException e) {
			e.printStackTrace();
		}
		double longitude = 0.0;
		try {
			longitude = Double.parseDouble(Xzuobiao);
		} catch (NumberFormatException | NullPointerException e) {
			e.printStackTrace();
		}
		return new LatLng(latitude, longitude);
	}
}
