package com.calleno.bean;

import com.baidu.mapapi.model.LatLng;

import java.io.Serializable;

/**
 *
 * 商家实体
 * 
 */
public class Shop implements Serializable {
	
	//waimai_id;商家id，titleImg;商家图片
	//stars:星数，up_price：起送价格
	//shopname:商家名称
	public String waimai_id;
	public String titleImg;
	public float stars;
	public int count;
	public String up_price;
	public String zensong;
	public String up_priceMessage;
	public String shopname;
	public String icons;
	public String service_time;

	public String Xzuobiao;
	public String Yzuobiao;
	
	/**
	 * Same rule as MapShop.getLatLng: Yzuobiao is latitude, Xzuobiao is longitude, and non-numeric
	 * text or a missing field is logged and read as 0.0. HotShopAdapter measures its distance to
	 * this point.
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
