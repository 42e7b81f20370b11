/*
 * Shows a spinner while it asks the server for the default apps. It writes each app and its
 * message components to the local database, records the install time in preferences, and hands the
 * app list to AppOperationUtil. It then returns to the main screen whether or not any of that
 * worked.
 */
package com.minonix.iportal.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首次登录：安装服务器给出的默认应用，然后进入主页。
 */
public class DefaultAppInstallActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new ProgressBar(this));
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Get_Default_App_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Only a body whose result is the string "1" is installed. Any other answer, or an
				// exception thrown during install, is logged at most, and the screen still moves
				// on to the main screen.
				if (response != null && "1".equals(response.optString("result"))) {
					try {
						install(response.getJSONArray("data"));
					} catch (Exception e) {
						SeuLogUtil.error(TAG, "安装默认应用失败", e);
					}
				}
			}

			@Override
			public void onFinish() {
				// 回到已打开的主页，而不是再开一个
				Intent intent = new Intent(DefaultAppInstallActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
	}

	private void install(JSONArray data) throws Exception {
		Dao<MicroApp, Long> appDao = DBHelper.getInstance(this).getMicroAppDao();
		Dao<MessageComponent, Long> componentDao = DBHelper.getInstance(this).getMsgComponentDao();
		List<MicroApp> apps = new ArrayList<MicroApp>();
		// createOrUpdate keys rows by the server ids, so running this again replaces rows rather
		// than adding copies. A missing id makes getLong throw, which stops the loop with the
		// earlier rows already stored.
		for (int i = 0; i < data.length(); i++) {
			JSONObject o = data.getJSONObject(i);
			MicroApp app = new MicroApp();
			app.setId(o.getLong("id"));
			app.setName(o.optString("name"));
			app.setPackageName(o.optString("packageName"));
			app.setMainUrl(o.optString("mainUrl"));
			app.setState(1);
			appDao.createOrUpdate(app);
			apps.add(app);
			JSONArray components = o.optJSONArray("components");
			// Components carry the owning app's packageName. For example, an app with packageName
			// a and components 10 and 11 yields rows 10 and 11, both tagged a. With no components
			// array, nothing is stored for that app.
			for (int j = 0; components != null && j < components.length(); j++) {
				JSONObject c = components.getJSONObject(j);
				MessageComponent component = new MessageComponent();
				component.setId(c.getLong("id"));
				component.setAppPackageName(o.optString("packageName"));
				component.setBizType(c.optInt("bizType"));
				component.setEntrance(c.optString("entrance"));
				component.setHideActionbar(c.optInt("hideActionbar"));
				component.setOrientation(c.optInt("orientation"));
				componentDao.createOrUpdate(component);
			}
		}
		// Reached only when every row was written, so the stored time marks a complete install.
		PreferenceUtil.getInstance(this).savePersistSys("Get_Default_App_URL", String.valueOf(System.currentTimeMillis()));
		new AppOperationUtil(this).installToNet(apps);
	}
}
