/*
 * Holds user_id, u_id, telephone, intergral, balance and uImg, each as a Serializable String.
 */
package com.calleno.bean;

import java.io.Serializable;

/**
 *
 * 用户信息实体
 * 
 */
public class User implements Serializable {
	
	
	public String user_id;
	public String telephone;
	public String u_id;
	public String intergral;
	public String balance; 
	public String uImg;
}
