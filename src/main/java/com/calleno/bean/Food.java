/*
 * Serializable record of a food's id, name, sales, float price, grade and type class.
 */
package com.calleno.bean;

import java.io.Serializable;

/**
 *
 * 食物实体
 * 
 */
public class Food implements Serializable {

	public long foodId;
	public String foodName;
	public int sales;
	public float price;
	public float grade;
	public int foodType_class;
}
