/*
 * Logs out by posting to the logout URL and doing all local cleanup in onFinish, which runs
 * whether the request succeeds or fails. The cleanup clears the cached user data and the saved
 * login user, resets the HTTP session and the current user, and stops PersistentService. It then
 * calls the listener if one is set.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.xmpp.PersistentService;

/**
 * 退出登录：通知服务器结束会话，再清除本地的登录信息。
 */
public class ExitUtil {
	private Activity activity;
	private ExitDoneListener listener;

	public interface ExitDoneListener {
		void onDone();
	}

	public ExitUtil(Activity activity) {
		this.activity = activity;
	}

	public void setExitDoneListener(ExitDoneListener listener) {
		this.listener = listener;
	}

	/** 清除完成后在主线程回调 onDone() */
	public void exitClear(long userId) {
		SeuHttpClient.getClient().post(Urls.Logout_URL, new RequestParams(), new SudyJsonHttpResponseHandler() {
			@Override
			public void onFinish() {
				Context ctx = activity.getApplicationContext();
				PreferenceUtil pref = PreferenceUtil.getInstance(ctx);
				pref.clearCacheUser();
				pref.savePersistSys("login_user", "");
				SeuHttpClient.clearSession();
				SeuMobileUtil.clearCurrentUser();
				ctx.stopService(new Intent(ctx, PersistentService.class));
				// The listener is read when the request finishes, so it must be set before then to
				// be called.
				if (listener != null) {
					listener.onDone();
				}
			}
		});
	}
}
