/*
 * Splits a raw pay result into its three values. getValue reads each one from after its key={ up
 * to the next "};" or, for the last part, the final brace.
 */
package com.calleno.ui.pay;

/**
 * Alipay's pay result "resultStatus={9000};memo={...};result={...}", split into its values
 * without the braces. A missing part stays null.
 */
public class Result {

	public String resultStatus;
	public String memo;
	public String result;

	public Result(String rawResult) {
		if (rawResult == null) {
			return;
		}
		resultStatus = getValue(rawResult, "resultStatus");
		memo = getValue(rawResult, "memo");
		result = getValue(rawResult, "result");
	}

	private static String getValue(String content, String key) {
		String prefix = key + "={";
		int start = content.indexOf(prefix);
		if (start < 0) {
			return null;
		}
		start += prefix.length();
		// In "resultStatus={9000};memo={x};result={y}", start is 14 and "};" is at 18, giving
		// 9000; result has no "};" after it, so its end is the last brace.
		int end = content.indexOf("};", start);
		if (end < 0) {
			end = content.lastIndexOf("}");
		}
		if (end < start) {
			return null;
		}
		return content.substring(start, end);
	}

}
