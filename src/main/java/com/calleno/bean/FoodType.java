/*
 * Pairs a foodType_class number with its foodType text and has no behaviour.
 */
package com.calleno.bean;

/**
 *
 * 食物种类实体
 * 
 */
public class FoodType {

	public int foodType_class;
	public String foodType;
}
