/*
 * Implemented once per request and passed to NetRequest.get or post, which reads getParams once,
 * before the request is queued.
 */
package com.calleno.net;

import java.util.Map;

/**
 * One request: getParams gives what is sent ("method" names the servlet); the other four are
 * called in the order onPreExecute, onSuccess or onFailed, onFinished.
 */
public interface Callback {

	void onPreExecute();

	void onSuccess(BaseResponse response);

	void onFailed(String msg);

	void onFinished();

	Map<String, String> getParams();
}
