/*
 * Builds the order-info text for the pay service as key="value" pairs joined by &. It uses the
 * fixed partner, seller and notify constants plus the four arguments, which are inserted as given.
 */
package com.calleno.ui.pay;

/**
 * Builds Alipay's order-info string. The partner, seller and notify url are placeholders; the
 * string is not signed.
 */
public class PayUtils {

	public static final String PARTNER = "YOUR_ALIPAY_PARTNER";
	public static final String SELLER = "YOUR_ALIPAY_SELLER";
	public static final String NOTIFY_URL = "YOUR_ALIPAY_NOTIFY_URL";

	public static String getPayInfo(String subject, String body, String price, String tradeNo) {
		// Each value is wrapped in double quotes; for example, a tradeNo of A1 adds
		// &out_trade_no="A1".
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";
		orderInfo += "&out_trade_no=" + "\"" + tradeNo + "\"";
		orderInfo += "&subject=" + "\"" + subject + "\"";
		orderInfo += "&body=" + "\"" + body + "\"";
		orderInfo += "&total_fee=" + "\"" + price + "\"";
		orderInfo += "&notify_url=" + "\"" + NOTIFY_URL + "\"";
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&_input_charset=\"utf-8\"";
		// 未付款交易的超时时间
		orderInfo += "&it_b_pay=\"30m\"";
		return orderInfo;
	}

}
