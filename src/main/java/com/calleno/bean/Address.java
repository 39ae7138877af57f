/*
 * Holds one user address and is Serializable. The five-argument constructor leaves id, u_id and
 * defaultAddress at 0.
 */
package com.calleno.bean;

import java.io.Serializable;

/**
 *
 * 个人地址实体
 * 
 */
public class Address implements Serializable {

	public long id;
	public long u_id;
	public String user_name;
	public String address;
	public String telephone;
	public String city;
	public String area;
	public int defaultAddress;	//是否是默认地址

	public Address(){

	}

	public Address(String user_name, String address, String telephone, String city, String area) {
		this.user_name = user_name;
		this.address = address;
		this.telephone = telephone;
		this.city = city;
		this.area = area;
	}
}
