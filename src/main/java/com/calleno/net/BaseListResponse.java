/*
 * Plain holder of the paging counters a list response carries.
 */
package com.calleno.net;

public class BaseListResponse {
	public int index;
	public int pagesTotal;
	public int size;
	public int total; // 查询到的记录总数
}
