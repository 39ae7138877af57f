package com.calleno.bean;

import java.io.Serializable;

/**
 *
 * 食物详情实体
 * 
 */
public class FoodDetail implements Serializable {

	// foodId: 食物id
	// foodName: 食物名字
	// sales: 食物销量
	// price: 现价
	// grade: 评分
	// imgpath: 图片
	// foodType_class: 食物类别所属id
	// comment：食物评论数
	// introduction: 食物介绍

	public String shop_id;
	public long foodId;
	public String foodName;
	public int sales;
	/**
	 * Whole-number price, unlike Food.price, so a fractional value does not fit here.
	 */
	public int price;
	public float grade;
	public String imgpath;
	public int foodType_class;
	public int comment;
	public String introduction;
}
