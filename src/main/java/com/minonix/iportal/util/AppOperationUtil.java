/*
 * Reports installed micro apps to the server as a comma-separated id list. It also opens an app's
 * main URL in HtmlAppActivity with the app's chat parameters appended as query parameters.
 * installToNet with a null list needs the constructor that takes a context, because the local apps
 * are then read through DBHelper.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 应用的安装上报与打开。
 */
public class AppOperationUtil {
	private static final String TAG = "AppOperationUtil";
	private Context context;

	public AppOperationUtil() {
	}

	public AppOperationUtil(Context context) {
		this.context = context;
	}

	/** 把已安装的应用上报服务器；apps 为 null 时上报本地全部已安装的应用 */
	public void installToNet(List<MicroApp> apps) {
		if (apps == null) {
			apps = new ArrayList<MicroApp>();
			try {
				for (MicroApp app : DBHelper.getInstance(context).getMicroAppDao().queryForAll()) {
					// Only apps whose state is non-zero are reported.
					if (app.getState() != 0) {
						apps.add(app);
					}
				}
			} catch (SQLException e) {
				// A database error ends the call without sending anything, rather than reporting
				// an empty list.
				SeuLogUtil.error(TAG, "读取应用失败", e);
				return;
			}
		}
		StringBuilder appIds = new StringBuilder();
		for (MicroApp app : apps) {
			// A comma goes before every id but the first: ids 3 and 7 give "3,7", and an empty
			// list sends an empty string.
			appIds.append(appIds.length() > 0 ? "," : "").append(app.getId());
		}
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		params.put("appIds", appIds.toString());
		// The reply goes to a default handler, and its result is not inspected here.
		SeuHttpClient.getClient().post(Urls.Install_App_URL, params, new SudyJsonHttpResponseHandler());
	}

	/** 在 HtmlAppActivity 中打开应用的主页，附带消息参数 */
	public void openAppMethod(MicroApp app, SherlockFragmentActivity activity) {
		Uri.Builder url = Uri.parse(app.getMainUrl()).buildUpon();
		for (Map.Entry<String, String> e : app.getChatParams().entrySet()) {
			url.appendQueryParameter(e.getKey(), e.getValue());
		}
		Intent intent = new Intent(activity, HtmlAppActivity.class);
		intent.putExtra("appUrl", url.toString());
		activity.startActivity(intent);
	}
}
