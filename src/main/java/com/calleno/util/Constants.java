/*
 * Shared constants: third-party login keys and scope, three distinct action codes for food add,
 * remove and clear, string codes for payment types, and a customer service number.
 */
package com.calleno.util;

public class Constants {

	public static final String APP_ID = "YOUR_QQ_APP_ID";
	public static final String APP_KEY = "YOUR_SINA_APP_KEY";
	
	public static final String SINA = "sina";
	public static final String QQ = "qq";
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	/**
	 * A single comma-separated permission list, built by joining literals with no spaces.
	 */
	public final static String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";
	
	
	/**
	 * Three distinct int codes, one each for adding, removing and clearing food.
	 */
	public static final int ADD_FOOD = 10001;
	public static final int REMOVE_FOOD = 10002;
	public static final int CLEAR_FOOD = 10003;
	
	//在线支付=1,货到付款=5
	public final static String CASH_PAYMENT="5";
	public final static String ONLINE_PAYMENT="1";
	/**
	 * A third payment code, next to the two described above.
	 */
	public final static String ONLINE_WAIT_PAYMENT="0";
	
	public static final String CUSTOMER_SERVICES_PHONE = "4001234567";
	


}
