/*
 * Drives NetRequest.get against the stub server and records the order of the four callbacks as
 * strings. Each request waits until onFinished, so a test can read the recorded events, the reply
 * and the latest toast as soon as it returns. The last test checks BaseResponse's accessors on a
 * fixed JSON object without any network.
 */
package com.calleno.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calleno.AppTestBase;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetRequestTest extends AppTestBase {

	/**
	 * A new list per test, since JUnit creates a fresh instance for each test method.
	 */
	private final List<String> events = new ArrayList<String>();
	private BaseResponse reply;

	private void request(final Map<String, String> params) {
		NetRequest.getInstance(RuntimeEnvironment.getApplication()).get(new Callback() {
			@Override
			public void onPreExecute() {
				events.add("pre");
			}

			@Override
			public void onSuccess(BaseResponse response) {
				reply = response;
				events.add("success");
			}

			@Override
			public void onFailed(String msg) {
				events.add("failed:" + msg);
			}

			@Override
			public void onFinished() {
				events.add("finished");
			}

			@Override
			public Map<String, String> getParams() {
				return params;
			}
		}, "tag_test");
		// Waiting for "finished" means every earlier callback has already been recorded.
		waitUntil(() -> events.contains("finished"));
	}

	/**
	 * Pairs read as key, value, key, value; an odd count throws on the missing value.
	 */
	private static Map<String, String> params(String... pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@Test
	public void aReplyWithCode200GoesToOnSuccessBetweenPreAndFinished() {
		request(params("method", "HomeServlet", "code", "5", "cityId", "137"));
		// Exactly three events in this order: a success is not followed by a failure.
		assertEquals(List.of("pre", "success", "finished"), events);
		List<String> areas = reply.getListResponse(new TypeToken<List<String>>() {
		});
		// HomeServlet code 5 for city 137 answers with a list of district names.
		assertTrue(areas.contains("玄武区"));
	}

	@Test
	public void anotherCodeIsToastedAndGoesToOnFailed() {
		request(params("method", "UserAccountServlet", "code", "2", "telephone", "13800000000", "password", "wrong"));
		// The server's message is passed to onFailed unchanged.
		assertEquals(List.of("pre", "failed:手机号或密码错误", "finished"), events);
		// The same message is also shown as a toast.
		assertEquals("手机号或密码错误", toast());
	}

	@Test
	public void noServerGivesTheNetworkErrorText() throws Exception {
		int closed;
		// Opened and closed at once, leaving a local port that nothing listens on.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// The proxy now points at the dead port, so the connection is refused and the fixed
		// network-error text is reported.
		System.setProperty("http.proxyPort", Integer.toString(closed));
		request(params("method", "HomeServlet", "code", "5", "cityId", "137"));
		assertEquals(List.of("pre", "failed:网络连接失败，请稍后重试", "finished"), events);
	}

	@Test
	public void responseKeysAndMissingKeys() throws Exception {
		BaseResponse response = new BaseResponse(new JSONObject(
				"{\"code\":\"200\",\"shopName\":\"店\",\"data\":{\"orderId\":\"7\"},\"data1\":[\"a\",\"b\"]}"));
		// The keyed form reads the array under data1.
		assertEquals(List.of("a", "b"), response.getListResponse("data1", new TypeToken<List<String>>() {
		}));
		// The unkeyed form reads data, which here is an object rather than an array, so it gives
		// null, as does getDataArr.
		assertNull(response.getListResponse(new TypeToken<List<String>>() {
		}));
		assertNull(response.getDataArr());
		assertEquals("7", response.getData().optString("orderId"));
		assertEquals("7", response.<Map<String, String>>getResponse(new TypeToken<Map<String, String>>() {
		}).get("orderId"));
		assertEquals("店", response.getSimpleDataStr("shopName"));
		// A key missing from the reply reads as an empty string, not null.
		assertEquals("", response.getSimpleDataStr("district"));
	}
}
