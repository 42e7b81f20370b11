/*
 * Tests SeuHttpClient.post against the StandIn server. Result records the status, JSON and call
 * order that reach a SudyJsonHttpResponseHandler. post waits for onFinish, which comes last. login
 * runs the two-step login: a code request, then a login that uses the code as the password. The
 * tests cover requests that need the session, a multipart upload and an unreachable server.
 */
package com.minonix.iportal.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.StandIn;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeuHttpClientTest {

	/** Records what the client hands to a handler, in order. */
	static class Result extends SudyJsonHttpResponseHandler {
		int status = -1;
		JSONObject json;
		/**
		 * Callbacks append to this string, so a normal run reads "success,finish" or
		 * "failure,finish" and shows both order and count.
		 */
		String calls = "";

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			status = statusCode;
			json = response;
			calls += "success,";
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			status = statusCode;
			json = errorResponse;
			calls += "failure,";
		}

		@Override
		public void onFinish() {
			calls += "finish";
		}
	}

	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop();
	}

	private Result post(String url, RequestParams params) throws Exception {
		final Result result = new Result();
		SeuHttpClient.getClient().post(url, params, result);
		// Ends only after onFinish; a request that never finishes makes the wait run out.
		StandIn.idleUntil(() -> result.calls.endsWith("finish"));
		return result;
	}

	private static RequestParams needLogin() {
		RequestParams params = new RequestParams();
		// Marks the request as needing the login session; without one the client answers it with
		// 401 itself.
		params.setNeedLogin(true);
		return params;
	}

	private void login(String phone) throws Exception {
		RequestParams params = new RequestParams();
		params.put("username", phone);
		params.put("code", "1");
		// The code returned by the first request is sent as the password of the second, and the
		// second must answer 200.
		String code = post(Urls.MI_Login_URL, params).json.getString("code");
		params = new RequestParams();
		params.put("username", phone);
		params.put("password", code);
		assertEquals(200, post(Urls.Login_URL, params).status);
	}

	@Test
	public void needLoginRequestsGoOutOnlyWithTheSession() throws Exception {
		Result before = post(Urls.FindUserAttribute_URL, needLogin());
		assertEquals(401, before.status);
		assertEquals("failure,finish", before.calls);
		// The refused request never reached the server, as its request log shows.
		assertFalse(StandIn.server.requests.contains("user/attribute/mine"));

		login("13900000001");
		Result after = post(Urls.FindUserAttribute_URL, needLogin());
		assertEquals(200, after.status);
		assertEquals("success,finish", after.calls);
		// After login the same request succeeds, and the first entry of data.normal is the name
		// attribute.
		assertEquals("姓名", after.json.getJSONObject("data").getJSONArray("normal").getJSONObject(0).getString("name"));
	}

	@Test
	public void aFilePartArrivesAsMultipart() throws Exception {
		login("13900000002");
		byte[] photo = { (byte) 0xff, (byte) 0xd8, 0, 13, 10, '-', '-', (byte) 0xd9 };
		RequestParams params = needLogin();
		// The stream is sent as a file part named "file", with a file name and a content type,
		// which makes the body multipart.
		params.put("file", new ByteArrayInputStream(photo), "file.jpg", "image/jpeg", "file");

		Result result = post(Urls.Update_User_Photo_URL, params);

		assertEquals("1", result.json.getString("result"));
		// The server keeps the received bytes under the user id 1002L of the logged-in account;
		// they must equal the bytes sent.
		assertArrayEquals(photo, StandIn.server.photos.get(1002L));
	}

	@Test
	public void aStoppedServerGivesStatusZeroAndFinish() throws Exception {
		StandIn.stop();
		// A server of another run on this machine may take the freed port at once: the request goes
		// to a port held by a socket that does not listen, which no server can take.
		try (Socket noServer = new Socket()) {
			// Port 0 lets the system choose a free port; the bound but not listening socket keeps
			// it in use for the whole request.
			noServer.bind(new InetSocketAddress("127.0.0.1", 0));
			// The base URL is changed to that port, so the request below cannot reach any server.
			Urls.init("http://127.0.0.1:" + noServer.getLocalPort() + "/");
			Result down = post(Urls.MI_Login_URL, new RequestParams());
			// A failed connection reports status 0 and a null JSON, and still calls onFailure
			// before onFinish.
			assertEquals(0, down.status);
			assertNull(down.json);
			assertEquals("failure,finish", down.calls);
		}
	}
}
