/*
 * Pairs a long id with a serverTime string and has no behaviour.
 */
package com.calleno.bean;

/**
 * 送餐时间实体
 * 
 */
public class ArrivalTime {

	public long id;
	public String serverTime;
}
