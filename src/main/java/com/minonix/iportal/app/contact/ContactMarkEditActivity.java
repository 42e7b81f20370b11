/*
 * Lets the user edit the remark for the person in the userId extra, starting from the remark
 * extra. Save posts the text to the server. On a result of "1" it also updates the local user row
 * when fromType is "user", then returns the new remark to the caller as the remark extra and
 * closes.
 */
package com.minonix.iportal.app.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

/**
 * 编辑联系人备注
 */
public class ContactMarkEditActivity extends BaseActivity {
	private EditText remarkView;
	private long userId;
	private String fromType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_mark_edit);
		initActionBar();
		// Defaults to 0 when the extra is missing, and that 0 is sent to the server as it is.
		userId = getIntent().getLongExtra("userId", 0);
		fromType = getIntent().getStringExtra("fromType");
		remarkView = (EditText) findViewById(R.id.contact_mark_edittext);
		remarkView.setText(getIntent().getStringExtra("remark"));
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(getString(R.string.contact_remark), 0);
		builder.rightViewOptions(R.drawable.app_bg, saveListener);
		builder.rightTextViewOptions("保存", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView titleView = new SeuActionBarView(this, null);
		titleView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, titleView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveRemark(remarkView.getText().toString());
		}
	};

	/**
	 * remark is final, so the response callback returns exactly the text that was posted, not
	 * whatever the field holds when the answer arrives.
	 */
	private void saveRemark(final String remark) {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("remark", remark);
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Save_Remark_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						if (response != null) {
							try {
								// A missing result or reason key throws JSONException, which is
								// caught below and only logged. Any answer other than "1" logs the
								// reason and leaves the screen open for another try.
								if (response.getString("result").equals("1")) {
									// Other fromType values change only the server copy.
									if ("user".equals(fromType))
										saveLocalRemark(remark);
									Toast.makeText(getApplicationContext(),
											R.string.contact_remark_save_ok, Toast.LENGTH_SHORT).show();
									Intent intent = new Intent();
									intent.putExtra("remark", remark);
									setResult(RESULT_OK, intent);
									finish();
								} else {
									SeuLogUtil.error(TAG, response.getString("reason"));
								}
							} catch (JSONException e) {
								SeuLogUtil.error(TAG, "解析json数据失败", e);
							}
						}
						// The base handler still runs for every response, null bodies included,
						// after this screen's own handling.
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	private void saveLocalRemark(String remark) {
		try {
			Dao<User, Long> userDao = DBHelper.getInstance(this).getUserDao();
			// A user absent from the local table is skipped without error. Database failures are
			// logged, not thrown, so the toast, result and finish below still run.
			User user = userDao.queryForId(userId);
			if (user != null) {
				user.setRemark(remark);
				userDao.update(user);
			}
		} catch (SQLException e) {
			SeuLogUtil.error(TAG, "保存备注失败", e);
		}
	}
}
