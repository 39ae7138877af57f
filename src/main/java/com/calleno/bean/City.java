/*
 * Holds chars, cityId and cityName as plain Serializable strings.
 */
package com.calleno.bean;

import java.io.Serializable;

/**
 *
 * 城市实体
 * 
 */
public class City implements Serializable {

	public String chars;

	public String cityId;

	public String cityName;
}
