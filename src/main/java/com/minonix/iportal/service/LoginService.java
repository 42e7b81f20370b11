/*
 * Logs in with username and password and, on HTTP 200, fetches and stores the system config before
 * reporting success to the caller's handler. Success is reported with the original login headers
 * and body. Any other success code and any failure are passed straight to the handler. The
 * handler's onFinish is called once on each path: directly on the non-200 and failure paths, and
 * from the config request's onFinish otherwise.
 */
package com.minonix.iportal.service;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.IPortalApplication;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;

import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 登录：200 表示成功（会话已建立，系统配置已取回并保存）；401 时把 loginErrCode、actionUrl 头交给调用者；
 * 连不上服务器时状态为 0。push 的注册属于另一台主机，不在本应用内，这里不做。
 */
public class LoginService {
	private static final String TAG = "LoginService";
	/**
	 * Created lazily by getInstance and then shared.
	 */
	private static LoginService instance;

	public static LoginService getInstance() {
		if (instance == null) {
			instance = new LoginService();
		}
		return instance;
	}

	public void doLogin(String user, String pwd, final AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		params.put("username", user);
		params.put("password", pwd);
		SeuHttpClient.getClient().post(Urls.Login_URL, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Other success codes are forwarded unchanged, and onFinish is called here because
				// no second request follows.
				if (statusCode == 200) {
					// The caller's onFinish is deferred to the config request, so the caller sees
					// the finish only after the config step.
					loadSystemConfig(headers, responseBody, handler);
				} else {
					handler.onSuccess(statusCode, headers, responseBody);
					handler.onFinish();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				handler.onFailure(statusCode, headers, responseBody, error);
				handler.onFinish();
			}
		});
	}

	/** 取回系统配置并保存，之后才报告登录成功 */
	private void loadSystemConfig(final Header[] loginHeaders, final byte[] loginBody,
			final AsyncHttpResponseHandler handler) {
		RequestParams params = new RequestParams();
		// The config request relies on the session opened by the login response.
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Get_System_Config_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				JSONObject data = response == null ? null : response.optJSONObject("data");
				// A null body, a missing data object or a result other than "1" fails the whole
				// login with an IOException, even though the login itself succeeded.
				if (data == null || !"1".equals(response.optString("result"))) {
					SeuLogUtil.error(TAG, "获取系统配置失败");
					handler.onFailure(statusCode, headers, null, new IOException("no system config"));
					return;
				}
				PreferenceUtil pref = PreferenceUtil.getInstance(IPortalApplication.getInstance());
				// The whole data object is stored, plus three of its fields separately; optString
				// gives an empty string for absent keys.
				pref.savePersistSys("systemConfig", data.toString());
				pref.savePersistSys("snsConfig", data.optString("snsConfig"));
				pref.savePersistSys("receScope", data.optString("receScope"));
				pref.savePersistSys("maxAttrNumber", data.optString("maxAttrNumber"));
				// The status is forced to 200 and the login response's headers and body are
				// passed, so the caller sees the login reply and not the config reply.
				handler.onSuccess(200, loginHeaders, loginBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// The body is passed as null because the config reply is parsed JSON, not the raw
				// bytes the caller's handler takes.
				handler.onFailure(statusCode, headers, null, throwable);
			}

			@Override
			public void onFinish() {
				handler.onFinish();
			}
		});
	}
}
