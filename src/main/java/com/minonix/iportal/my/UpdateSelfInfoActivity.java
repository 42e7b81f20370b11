/*
 * Edits one phone, email or instant-messaging entry of the user's own profile, or adds one when no
 * "contactsome" extra is passed. onCreate fills the form through initIntent, which may lower
 * canUpdateContent and canUpdateShare for entries listed in the system config. It then locks the
 * value field and hides the share arrow to match. The shares list holds the entry's share scope
 * and is replaced by the picker's reply in onActivityResult. Save and delete both go through post,
 * which sends to one update URL and uses clickable to block double submission; on result "1" it
 * returns RESULT_OK with resultIntent() and finishes.
 */
package com.minonix.iportal.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加、修改或删除一条电话、邮箱或即时通讯 ("contactsome" 为空时是添加)。
 * 系统配置中的属性 (如默认手机) 不能改名和删除，能否改内容和公开范围由配置决定。
 */
public class UpdateSelfInfoActivity extends BaseActivity {
	protected EditText nameView;
	protected EditText valueView;
	private ImageView shareIconView;
	private TextView shareTextView;
	private View deleteView;
	/**
	 * Current share scope of the entry: it starts as the item's permission list, is replaced
	 * wholesale when the picker replies, is rendered by showShares and is serialized by
	 * sendListener.
	 */
	protected ArrayList<AttributesItem> shares = new ArrayList<AttributesItem>();
	/**
	 * Both flags default to true, so a new entry or one outside the system config is fully
	 * editable; only initIntent lowers them, and onCreate reads them right after it returns.
	 */
	protected boolean canUpdateContent = true;
	protected boolean canUpdateShare = true;
	/**
	 * Shown by tipListener only while content is locked and this text is non-empty.
	 */
	protected String cannotUpdateTip;
	protected String title;
	/**
	 * initIntent overwrites this default with the "type" extra, which is null when the extra is
	 * absent.
	 */
	protected String type = "phone";
	/**
	 * Null when adding, in which case putParams sends an empty id.
	 */
	private ContactSomeOneItem item;
	/**
	 * False while a request is in flight; post drops further taps until the response or failure
	 * callback sets it back.
	 */
	private boolean clickable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_update_info);
		nameView = (EditText) findViewById(R.id.my_info_name);
		valueView = (EditText) findViewById(R.id.my_info_value);
		shareIconView = (ImageView) findViewById(R.id.my_info_share_icon);
		shareTextView = (TextView) findViewById(R.id.my_info_share_text);
		deleteView = findViewById(R.id.my_info_delete);
		deleteView.setOnClickListener(deleteListener);
		findViewById(R.id.my_info_share_layout).setOnClickListener(shareListener);
		valueView.setOnClickListener(tipListener);
		// Must run before the focus and arrow checks below, because it sets canUpdateContent and
		// canUpdateShare.
		initIntent();
		// A locked field stays clickable but not focusable, so taps still reach tipListener
		// without opening the keyboard.
		if (!canUpdateContent) {
			valueView.setFocusable(false);
			valueView.setFocusableInTouchMode(false);
		}
		findViewById(R.id.my_info_share_arrow).setVisibility(canUpdateShare ? View.VISIBLE : View.INVISIBLE);
		showShares();
		initActionBar(this, title, backListener, "保存", sendListener);
		SelectTypeSharePopupWindow.loadShares(this, type);
	}

	protected void initIntent() {
		Intent intent = getIntent();
		title = intent.getStringExtra("actionBarTitle");
		type = intent.getStringExtra("type");
		((ImageView) findViewById(R.id.my_info_icon)).setImageResource(intent.getIntExtra("iconID", 0));
		item = (ContactSomeOneItem) intent.getSerializableExtra("contactsome");
		if (item == null) {
			return;
		}
		nameView.setText(item.getName());
		valueView.setText(item.getContent());
		// A null permission list leaves shares empty.
		if (item.getPermission() != null) {
			shares.addAll(item.getPermission());
		}
		SystemConfigUtil config = SystemConfigUtil.getInstance(getApplicationContext());
		// Entries whose id is a configured property of the current type cannot be renamed, and
		// they take their content and share rights and their tip from the item itself. Only
		// entries outside the config get the delete button made visible here.
		if (config.getPropertysCan(config.getType()).containsKey(item.getId())) {
			nameView.setEnabled(false);
			canUpdateContent = item.isCanUpdateContent();
			canUpdateShare = item.isCanUpdateShare();
			cannotUpdateTip = item.getCannotUpdateContentTip();
		} else {
			deleteView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Overridable together with resultIntent so another screen can send other fields or return
	 * data; sendListener adds the share list after this call.
	 */
	protected void putParams(RequestParams params) {
		params.put("type", type);
		params.put("id", item == null ? "" : item.getId());
		params.put("name", nameView.getText().toString());
		params.put("value", valueView.getText().toString());
	}

	protected Intent resultIntent() {
		return new Intent();
	}

	/** 二级页面的标题栏：返回、标题，有 sendListener 时右侧显示 rightText */
	public static void initActionBar(BaseActivity activity, String title, View.OnClickListener backListener,
			String rightText, View.OnClickListener sendListener) {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(activity);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(title, 0);
		if (sendListener != null) {
			builder.rightViewOptions(R.drawable.app_bg, sendListener);
			builder.rightTextViewOptions(rightText, 0);
		}
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		// The builder only collects options; nothing appears until init applies them and
		// CommonActionBar installs the view as the activity's custom action bar.
		SeuActionBarView barView = new SeuActionBarView(activity, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(activity, barView,
				activity.getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	private void showShares() {
		// Text and icon are both derived from the same list, and shareIcon maps that same
		// privilege text to one of three icons, so the two always agree.
		shareTextView.setText(SeuMobileUtil.getAttributePriviledge(shares));
		shareIconView.setImageResource(UserDetailAdapter.shareIcon(shares));
	}

	private View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RequestParams params = new RequestParams();
			putParams(params);
			// Added here rather than in putParams, so an override of putParams still sends the
			// share scope.
			params.put("shares", SelectTypeSharePopupWindow.sharesParam(shares));
			post(params);
		}
	};

	private View.OnClickListener deleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RequestParams params = new RequestParams();
			// Delete sends only the flag and the item's id, with no type, name, value or shares.
			params.put("delete", "1");
			params.put("id", item.getId());
			post(params);
		}
	};

	private View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When canUpdateShare is false the row ignores taps, matching the arrow hidden in
			// onCreate.
			if (canUpdateShare) {
				Intent intent = new Intent(getApplicationContext(), SelectTypeSharePopupWindow.class);
				intent.putExtra("fromType", type);
				intent.putExtra("option", 2);
				// The picker gets the current list, and its reply comes back under the same
				// request code that onActivityResult checks.
				intent.putExtra("shares", shares);
				startActivityForResult(intent, 3042);
			}
		}
	};

	private View.OnClickListener tipListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Taps on the value field do nothing extra unless content is locked and a non-empty
			// tip exists.
			if (!canUpdateContent && cannotUpdateTip != null && !"".equals(cannotUpdateTip)) {
				AlertDialog dialog = new AlertDialog.Builder(UpdateSelfInfoActivity.this).create();
				dialog.setTitle("提示");
				dialog.setMessage(cannotUpdateTip);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
					}
				});
				dialog.show();
			}
		}
	};

	@Override
	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or data-less reply leaves shares as it was.
		if (requestCode == 3042 && resultCode == RESULT_OK && data != null) {
			// Cleared first so the picker's selection replaces the old scope instead of merging
			// with it.
			shares.clear();
			shares.addAll((List<AttributesItem>) data.getSerializableExtra("sharesSelect"));
			showShares();
		}
	}

	private void post(RequestParams params) {
		// A second tap while a save or delete is pending is ignored.
		if (!clickable) {
			return;
		}
		clickable = false;
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Update_User_Phone_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Re-enables the buttons so the user can try again.
				clickable = true;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Reset before parsing, so a non-"1" result or a JSON error also allows a retry.
				clickable = true;
				try {
					if (response != null) {
						// Only result "1" counts as success; otherwise the server's reason is
						// logged and the screen stays open. A missing "result" or "reason" key
						// throws JSONException, which is caught below.
						if (response.getString("result").equals("1")) {
							Toast.makeText(getApplicationContext(), "修改成功", Toast.LENGTH_SHORT).show();
							// Set before finish so the calling screen's onActivityResult receives
							// RESULT_OK.
							setResult(RESULT_OK, resultIntent());
							finish();
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					}
				} catch (JSONException e) {
					SeuLogUtil.error(TAG, "解析json数据失败", e);
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
}
