/*
 * Holds one order with its prices and counts kept as text and its food lines in foodmessage.
 */
package com.calleno.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * 订单信息实体
 * 
 */
public class Order implements Serializable {

	public String orderId;
	public String orderPrice; // 订单总价
	public String telephone; // 收货人的电话
	public String username;
	public String address;
	public String kq_money;
	public String orderCount;
	public String discount;
	public String dealId;
	public List<OrderItem> foodmessage;
	public String status;

	public Order() {
	}

	/**
	 * Parses kq_money. A null or empty value gives 0, and unparseable text is logged and also
	 * gives 0.
	 */
	public float getKqMoney() {
		float result = 0;
		if (!TextUtils.isEmpty(kq_money)) {
			try {
				result = Float.parseFloat(kq_money);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Applies the same rule to orderPrice; getTotalPrice below returns the unparsed text instead.
	 */
	public float getOrderPrice() {
		float result = 0;
		if (!TextUtils.isEmpty(orderPrice)) {
			try {
				result = Float.parseFloat(orderPrice);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public String getTotalPrice() {
		return orderPrice;
	}
}
