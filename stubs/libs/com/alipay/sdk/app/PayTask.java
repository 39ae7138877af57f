/*
 * Stand-in for the Alipay SDK's PayTask, written for this project (the SDK is not served by any
 * registry). No payment is made: pay() answers unpaid (6001, user cancelled). Only a test's own
 * call to setPaidForTest(true) makes it answer paid (9000); the app never calls it.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static volatile boolean sPaidForTest = false;

	public PayTask(Activity activity) {
	}

	public static void setPaidForTest(boolean paid) {
		sPaidForTest = paid;
	}

	public String pay(String payInfo) {
		if (sPaidForTest) {
			return "resultStatus={9000};memo={};result={}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
