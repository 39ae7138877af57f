/*
 * Serializable shop summary with waimai_id, name, titleImg, a float grade and priceInterval text.
 */
package com.calleno.bean;

import java.io.Serializable;

public class MapShopInfo implements Serializable{

	public String waimai_id;
	
	// 商家名称，商家logo图片地址，评分	
	public String  shopname;
	public String titleImg;
	public float grade;
	
	public String priceInterval;
}
