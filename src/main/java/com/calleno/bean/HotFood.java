package com.calleno.bean;

/**
 * 热门食物实体
 * 
 */
public class HotFood {

	// 链接
	// 图片地址
	public String lianjie;
	/**
	 * Not Serializable, unlike most beans here. Both fields are plain strings with no checks in
	 * this class.
	 */
	public String imgpath;
}
