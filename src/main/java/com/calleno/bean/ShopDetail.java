/*
 * Serializable shop detail record. Unlike Shop, its service_time is an int, and its Xzuobiao and
 * Yzuobiao strings have no getLatLng here, so callers must parse them themselves.
 */
package com.calleno.bean;

import java.io.Serializable;

/**
 *
 * 餐厅详情实体
 * 
 */
public class ShopDetail implements Serializable {

	// shop_id;商家id，titleImg;商家图片，
	// stars:星数，comment:评论数，
	// up_price：起送价格
	// count：销量
	// state：营业状态
	public String shop_id;
	public String titleImg;
	public float stars;
	public int comment;
	public String up_price;
	public String zensong;
	public int count;
	public String address;
	public String phone;
	public int service_time;

	public String Xzuobiao;
	public String Yzuobiao;
	
	public String branch;
	
	public String waimai_district;
	
	public int state;
	
	public String area;
}
