/*
 * Turns a Callback into a Volley StringRequest on the app's shared queue. The callback's params
 * are copied, and the "method" entry is taken out to build the URL. The reply is parsed as JSON
 * before the callback sees it. Each request carries the caller's tag.
 */
package com.calleno.net;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calleno.AppController;
import com.calleno.util.UiHelper;
import com.calleno.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a Callback's params to the server: SERVER_ROOT + the "method" param, the others as the
 * query (GET) or the form (POST), each value URL-encoded. A reply whose "code" is "200" goes to
 * onSuccess; any other reply, or no reply, is toasted and goes to onFailed.
 */
public class NetRequest {

	private static NetRequest sInstance;

	private final Context mContext;

	private NetRequest(Context context) {
		mContext = context;
	}

	public static synchronized NetRequest getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Keeps one instance per application context; a call with a different application context
		// replaces it.
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new NetRequest(app);
		}
		return sInstance;
	}

	public void get(Callback callback, String tag) {
		send(Request.Method.GET, callback, tag);
	}

	public void post(Callback callback, String tag) {
		send(Request.Method.POST, callback, tag);
	}

	private void send(int method, final Callback callback, String tag) {
		// A copy, so removing "method" here leaves the caller's map as it was.
		final Map<String, String> params = new HashMap<String, String>(callback.getParams());
		String url = UiHelper.SERVER_ROOT + params.remove("method");
		if (method == Request.Method.GET) {
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Example: params {a=1, b=x} give "?a=1&b=x" with each value encoded; HashMap
				// order decides which pair comes first.
				query.append(query.length() == 0 ? "?" : "&").append(entry.getKey()).append('=')
						.append(Utils.encode(entry.getValue()));
			}
			url += query;
		}
		StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String reply) {
				try {
					JSONObject json = new JSONObject(reply);
					if ("200".equals(json.optString("code"))) {
						callback.onSuccess(new BaseResponse(json));
					} else {
						fail(callback, json.optString("message", "请求失败"));
					}
				} catch (JSONException e) {
					// A reply that is not JSON is treated as a failure with its own message.
					fail(callback, "数据解析失败");
				} finally {
					// The finally block makes onFinished follow every reply, whether it succeeded,
					// failed or could not be parsed.
					callback.onFinished();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				fail(callback, "网络连接失败，请稍后重试");
				callback.onFinished();
			}
		}) {
			// For POST, Volley sends these as the form body; for GET they are already in the URL.
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};
		request.setTag(tag);
		// Replies are never served from Volley's cache, so each call reaches the server.
		request.setShouldCache(false);
		// No silent second try: a repeated order or delete would change the server twice.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
		// Runs on the calling thread before queueing, so it always comes before onSuccess or
		// onFailed.
		callback.onPreExecute();
		AppController.getInstance().getRequestQueue().add(request);
	}

	private void fail(Callback callback, String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		callback.onFailed(message);
	}
}
