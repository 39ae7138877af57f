package com.calleno.bean;

import java.io.Serializable;

/**
 *
 * 订单列表实体
 * 
 */
public class OrderList implements Serializable{

	//订单号，商家id，订单总价，订单总数量
	
	//titleImg: 商家相关图片
	//branch: 配送商名字
	//orderTime: 订餐时间
	public String orderId;
	public String shop_id;
	/**
	 * Totals are strings, as in Order. Order.getOrderPrice shows parsing with a 0 fallback.
	 */
	public String orderPrice;
	public String orderCount;
	public String titleImg;
	public String branch;
	public String orderTime;
}
