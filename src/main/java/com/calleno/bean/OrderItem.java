/*
 * One order line, with every field, including count and price, held as text.
 */
package com.calleno.bean;

import java.io.Serializable;

/**
 *
 * 订单条目实体
 * 
 */
public class OrderItem implements Serializable {

	// 商家名字，食物名字，数量，食物价格
	public String shopName;
	public String foodName;
	public String foodCount;
	public String foodPrice;
}
