/*
 * Shows and edits the logged-in user's profile: avatar, name, gender, self-introduction,
 * dormitory, and lists of phone, email and instant-messaging entries. Startup first reads editing
 * rules from SystemConfigUtil, which are restrainSet (the allowed property ids) and restrainMap
 * (per-property can-update flags). It then reads local values from the stored login_user JSON. If
 * the network was available at creation, it posts to the attribute endpoint and rebuilds the three
 * contact lists from the reply. Local and server property ids are merged and cut down to
 * restrainSet, and fixed contact entries outside that set are removed before showView toggles the
 * sections and hides the loading icon. Each row opens an edit screen with startActivityForResult,
 * and onActivityResult uses the request code to update the shown text, share lists or avatar, or
 * to reload everything after a contact edit.
 */
package com.minonix.iportal.my;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuActionBarView;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserDetailActivity extends BaseActivity {

	private LinearLayout photoLayout; //设置头像Layout
	private LinearLayout userNameLayout; //设置用户名Layout
	private SimpleScrollListView phoneListView;
	private SimpleScrollListView emailListView;
	private SimpleScrollListView liveMsgListView;
	private ScrollView sv;
	private LinearLayout intoPhoneLayout;
	private LinearLayout intoEmailLayout;
	private LinearLayout intoImLayout;
	private LinearLayout addPhoneLayout;
	private LinearLayout addEmailLayout;
	private LinearLayout addImLayout;
	private TextView userNameTextView;

	private UserDetailAdapter adapterPhone;

	private UserDetailAdapter adapterEmail;

	private UserDetailAdapter adapterLiveMsg;

	/**
	 * Backing lists for the phone, email and instant-messaging adapters built in initViews; code
	 * that changes them calls notifyDataSetChanged afterwards so the list views redraw.
	 */
	private ArrayList<ContactSomeOneItem> listPhone = new ArrayList<>();
	private ArrayList<ContactSomeOneItem> listEmail = new ArrayList<>();
	private ArrayList<ContactSomeOneItem> listLiveMsg = new ArrayList<>();
	private GifMovieView centerImageView;
	private ImageView headImage;
	/**
	 * Sampled once in initViews; a later initData call, such as the reload after request 3019,
	 * reuses this value without checking the network again.
	 */
	private boolean hasNet = false;
	/**
	 * Local copy of the profile, filled from login_user by loadUserInfo, overwritten with server
	 * values in getDataFromNet, and replaced by the database row in ReadDataTask.
	 */
	private User user = new User();
	private TextView selfNoteContent;
	private ImageView selfNoteShareIcon;
	private LinearLayout selfNoteLayout;
	private ImageView selfNoteArrowView;
	/**
	 * Share-privilege ids for self-introduction, dormitory and gender, passed to the edit screens
	 * as extras and replaced by their "listPreviliege" result; the first two are also filled from
	 * the server's "shares" arrays.
	 */
	private ArrayList<AttributesItem> selfDesPriviList = new ArrayList<AttributesItem>();
	private ArrayList<AttributesItem> dormitoryPriviList = new ArrayList<AttributesItem>();
	private ArrayList<AttributesItem> sexPriviList = new ArrayList<AttributesItem>();
	/**
	 * Property ids this user type may show; both the server-side and local id sets are narrowed to
	 * it with retainAll before fixed contact entries are removed.
	 */
	private Set<String> restrainSet = null;
	/**
	 * Becomes true once showView has run; it is saved in the instance state so the loading icon
	 * stays hidden after the activity is recreated.
	 */
	private boolean initDone = false;
	/**
	 * Starts empty and is set from showContactListHead; it is the key under which a new avatar is
	 * written to ImageLoader's disk cache.
	 */
	private String headUrl = "";
	private DBHelper dbHelper;
	private long userId;
	/**
	 * Collects the property ids seen in server replies; it is never cleared, so ids from an
	 * earlier load stay in it across reloads.
	 */
	private Set<String> netSet = new HashSet<String>();
	/**
	 * Property ids found in the login_user JSON; the offline path of initData narrows this same
	 * set in place.
	 */
	private Set<String> nativeSet = new HashSet<String>();
	private Dao<User, Long> userDao;
	/**
	 * Per-property edit flags copied from restrainMap by loadRestrainSet; when both flags of a
	 * property are false, its arrow is hidden and its row ignores taps.
	 */
	private boolean selfDescripCanUpdateContent;
	private boolean selfDescripCanUpdateShare;
	private boolean sexCanUpdateContent;
	private boolean sexCanUpdateShare;
	private ImageView sexShareIcon;
	private ImageView sexArrowView;
	private String cannotUpdateSelfDesTip;
	private String cannotUpdateSexContentTip;
	private LinearLayout sexLayout;
	private TextView sexView;
	
	private LinearLayout dormitoryLayout;
	private TextView dormitoryContentView;
	private boolean dormitoryCanUpdateContent;
	private boolean dormitoryCanUpdateShare;
	private String cannotUpdateDormitoryContentTip;
	private ImageView dormitoryIcon;
	private TextView sexShareView;
	private TextView dormitoryShareView;
	private TextView selfNoteShareView;
	private ImageView dormitoryArrowView;
	/**
	 * Maps a property id to its can-update flags and tip; jSonObjectHelper drops any fixed
	 * attribute whose id is not a key here.
	 */
	private Map<String, CanUpdateTool> restrainMap;
	
	/**
	 * Fetches the DBHelper singleton on first use and caches it in the field; ReadDataTask reaches
	 * the user DAO through this.
	 */
	DBHelper getDBHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(getApplicationContext());
		}
		return dbHelper;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// initViews must run first, because both initData paths end in showView or adapter updates
		// that use the views and adapters it creates.
		initViews();
		initData();
		
	}

	/**
	 * Order matters: loadRestrainSet must run before the arrow visibility checks below, since it
	 * sets the can-update flags they read. Without it every flag is still false and all arrows
	 * stay hidden.
	 */
	private void initViews() {
		setContentView(R.layout.activity_edit_userdetail15);
		// Read before anything else so that initData can choose between the network path and the
		// local-only path.
		hasNet =  NetWorkHelper.isNetworkAvailable(getApplicationContext());
		loadRestrainSet();
		initActionBar();
		selfNoteShareIcon = (ImageView) findViewById(R.id.selef_note_share_icon);
		selfNoteArrowView = (ImageView) findViewById(R.id.self_note_arrow_view);
		sexArrowView = (ImageView) findViewById(R.id.sex_arrow_view);
		selfNoteContent = (TextView) findViewById(R.id.self_note_content_view);
		selfNoteLayout = (LinearLayout) findViewById(R.id.self_note_layout);
		selfNoteLayout.setOnClickListener(selfDescListener);
		sexLayout = (LinearLayout) findViewById(R.id.sex_layout);
		sexLayout.setOnClickListener(sexListener);
		sexView = (TextView) findViewById(R.id.sex_content_textview);
		dormitoryLayout = (LinearLayout) findViewById(R.id.edit_dormitory_layout);
		dormitoryLayout.setOnClickListener(dormitoryListener);
		dormitoryContentView = (TextView) findViewById(R.id.edit_dormitory_content_view);
		TextView dormitoryName = (TextView) findViewById(R.id.edit_dormitory_name);
		// Fixes the label width at four text-size steps, which leaves room for about four
		// characters. The cast covers (textSize + 1) before the multiply, so a 14.5 px size gives
		// (int) 15.5 = 15 and 15 × 4 = 60 px.
		LinearLayout.LayoutParams dormitoryParam = new LinearLayout.LayoutParams((int) (dormitoryName.getTextSize() + 1) * 4, LinearLayout.LayoutParams.WRAP_CONTENT);
		dormitoryName.setLayoutParams(dormitoryParam);
		dormitoryIcon = (ImageView) findViewById(R.id.edit_dormitory_icon);
		dormitoryArrowView = (ImageView) findViewById(R.id.edit_dormitory_arrow_view);
		// Shows the arrow when either the content or the sharing may be changed, which is the same
		// test dormitoryListener applies before opening its editor.
		if (!dormitoryCanUpdateContent && !dormitoryCanUpdateShare) {
			dormitoryArrowView.setVisibility(View.GONE);
		} else {
			dormitoryArrowView.setVisibility(View.VISIBLE);
		}
		
		TextView selfNoteContentName = (TextView) findViewById(R.id.self_note_content_name);
		// Uses the same four-step width as the dormitory label, so the self-introduction and
		// gender labels line up in one column.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams((int) (selfNoteContentName.getTextSize() + 1) * 4, LinearLayout.LayoutParams.WRAP_CONTENT);
		selfNoteContentName.setLayoutParams(params1);
		TextView sexContentName = (TextView) findViewById(R.id.sex_content_name);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams((int) (sexContentName.getTextSize() + 1) * 4, LinearLayout.LayoutParams.WRAP_CONTENT);
		sexContentName.setLayoutParams(params2);
		if (!selfDescripCanUpdateContent && !selfDescripCanUpdateShare) {
			selfNoteArrowView.setVisibility(View.GONE);
		} else {
			selfNoteArrowView.setVisibility(View.VISIBLE);
		}
		if (!sexCanUpdateContent && !sexCanUpdateShare) {
			sexArrowView.setVisibility(View.GONE);
		} else {
			sexArrowView.setVisibility(View.VISIBLE);
		}
		sexShareIcon =(ImageView) findViewById(R.id.sex_share_icon);
		
		intoPhoneLayout = (LinearLayout) findViewById(R.id.into_phone_layout);
		intoEmailLayout = (LinearLayout) findViewById(R.id.into_email_layout);
		intoImLayout = (LinearLayout) findViewById(R.id.into_im_layout);
		addPhoneLayout = (LinearLayout) findViewById(R.id.add_phone_view);
		addEmailLayout = (LinearLayout) findViewById(R.id.add_email_view);
		addImLayout = (LinearLayout) findViewById(R.id.add_im_view);

		addPhoneLayout.setOnClickListener(addPhoneListener);
		addEmailLayout.setOnClickListener(addEmailListener);
		addImLayout.setOnClickListener(addImListener);

		phoneListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_phone);
		emailListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_email);
		liveMsgListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_livemsg);

		adapterPhone = new UserDetailAdapter(this, listPhone);
		adapterEmail = new UserDetailAdapter(this, listEmail);
		adapterLiveMsg = new UserDetailAdapter(this, listLiveMsg);

		phoneListView.setAdapter(adapterPhone);
		emailListView.setAdapter(adapterEmail);
		liveMsgListView.setAdapter(adapterLiveMsg);

		phoneListView.setOnItemClickListener(itemPhoneClickListener);
		emailListView.setOnItemClickListener(itemEmailClickListener);
		liveMsgListView.setOnItemClickListener(itemLiveMsgClickListener);
		centerImageView = (GifMovieView) findViewById(R.id.title_actionbar_icon_base);
		if (initDone) {
			centerImageView.setVisibility(View.GONE);
		}

		headImage = (ImageView) findViewById(R.id.photo_view);
		photoLayout = (LinearLayout) findViewById(R.id.photo_layout);
		photoLayout.setOnClickListener(listener);

		// 初始化头像和用户名
		String userJson = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistSysString("login_user");
		
		userNameLayout = (LinearLayout) findViewById(R.id.username_layout);
		userNameTextView = (TextView)findViewById(R.id.username_textview);
		if (userJson != null && userJson.length() > 0) {
			JSONObject obj;
			try {
				obj = new JSONObject(userJson);
				userId = Long.parseLong(obj.get("userId").toString());
				User user = SeuMobileUtil.getCurrentUser();
				userNameTextView.setText(user.getUserName());
				// Keeps the URL returned here so that a later avatar change can overwrite the
				// cached image under the same key.
				headUrl = ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(user, headImage);
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		userNameLayout.setOnClickListener(changeNameListener);
		// The row is hidden but keeps its listener, so making it visible again is enough to
		// re-enable renaming through request 5024.
		userNameLayout.setVisibility(View.GONE);
		
		sv = (ScrollView) findViewById(R.id.scroll_view_edit_userdetail15);
		// Starts the page at the top; onActivityResult scrolls back here after each edit screen
		// returns.
		sv.smoothScrollTo(0, 0);
		
		sexShareView = (TextView) findViewById(R.id.sex_share_view);
		dormitoryShareView = (TextView) findViewById(R.id.dormitory_share_view);
		selfNoteShareView = (TextView) findViewById(R.id.self_note_share_view);
	}
	// 修改姓名
	private View.OnClickListener changeNameListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(EditUserDetailActivity.this, UpdateUserNameActivity.class);
			intent.putExtra("userName", userNameTextView.getText());
			// Request code 5024 is matched in onActivityResult, which copies a returned "userName"
			// extra into the name view.
			startActivityForResult(intent, 5024);
		}
	};
	// 点击头像修改头像
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// 设置头像
			Intent intent = new Intent(EditUserDetailActivity.this, SelectPicPopupWindow.class);
			// Request code 1000 expects a "photoPath" extra in the result, which drives the avatar
			// compress, cache and upload sequence.
			startActivityForResult(intent, 1000);

		}
	};
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			exitActivity();
		}
	};

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this); // 必须参数
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions("修改信息", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView, getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	private void exitActivity() {
		// Returns RESULT_OK to the caller whenever the screen is left through the back arrow or
		// the back key.
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		exitActivity();
		super.onBackPressed();
	}

	// 进入电话点击监听
	AdapterView.OnItemClickListener itemPhoneClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// The position indexes listPhone directly, so the adapter must show the items in list
			// order. The entry whose name is "默认手机" never opens an editor.
			if (!listPhone.get(arg2).getName().equals("默认手机"))
				intentHelper(listPhone.get(arg2), "联系方式", R.drawable.phone_call, "phone");
		}
	};

	// 进入邮箱点击监听
	AdapterView.OnItemClickListener itemEmailClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Opens the shared contact editor prefilled with the tapped email entry; its result
			// comes back under request 3019.
			intentHelper(listEmail.get(arg2), "邮箱", R.drawable.email, "mail");
		}
	};

	// 进入即时通讯点击监听
	AdapterView.OnItemClickListener itemLiveMsgClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			intentHelper(listLiveMsg.get(arg2), "即时通讯", R.drawable.send_msg_icon, "im");
		}
	};

	// 添加电话方式的监听
	private View.OnClickListener addPhoneListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Passing null as the item makes the editor create a new phone entry instead of
			// editing one; the email and instant-messaging add buttons follow the same pattern.
			intentHelper(null, "联系方式", R.drawable.phone_call, "phone");
		}
	};

	// 添加邮箱的监听
	private View.OnClickListener addEmailListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			intentHelper(null, "邮箱", R.drawable.email, "mail");
		}
	};

	// 添加即时通讯的监听
	private View.OnClickListener addImListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			intentHelper(null, "即时通讯", R.drawable.send_msg_icon, "im");
		}
	};

	private View.OnClickListener selfDescListener = new View.OnClickListener() { //编辑自我描述
		@Override
		public void onClick(View arg0) {
			// Sends the current text, the share list and both flags, so the editor can lock
			// whichever part is not allowed and show the tip; the result comes back under request
			// 3027.
			if (selfDescripCanUpdateContent || selfDescripCanUpdateShare) {
				Intent intent = new Intent(getApplicationContext(), UpdateSelfDescripActivity.class);
				intent.putExtra("selfDesContent", selfNoteContent.getText());
				intent.putExtra("selfDesPriviList" , selfDesPriviList);
				intent.putExtra("selfDescripCanUpdateContent", selfDescripCanUpdateContent);
				intent.putExtra("selfDescripCanUpdateShare", selfDescripCanUpdateShare);
				intent.putExtra("cannotUpdateSelfDesTip", cannotUpdateSelfDesTip);
				startActivityForResult(intent, 3027);
			}
		}
	};
	
	private View.OnClickListener sexListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Same gate as the self-introduction row; the result comes back under request 3028
			// with the new gender text and share list.
			if (sexCanUpdateContent || sexCanUpdateShare) {
				Intent intent = new Intent(getApplicationContext(), UpdateSexActivity.class);
				intent.putExtra("sexContent", sexView.getText());
				intent.putExtra("sexCanUpdateContent", sexCanUpdateContent);
				intent.putExtra("sexCanUpdateShare", sexCanUpdateShare);
				intent.putExtra("cannotUpdateSexContentTip", cannotUpdateSexContentTip);
				intent.putExtra("sexPriviList", sexPriviList);
				startActivityForResult(intent, 3028);
			}
		}
	};
	private View.OnClickListener dormitoryListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Same gate again; the result comes back under request 3049 with the new dormitory
			// text and share list.
			if (dormitoryCanUpdateContent || dormitoryCanUpdateShare) {
				Intent intent = new Intent(getApplicationContext(), UpdateDormitoryActivity.class);
				intent.putExtra("dormitoryContent", dormitoryContentView.getText());
				intent.putExtra("dormitoryCanUpdateContent", dormitoryCanUpdateContent);
				intent.putExtra("dormitoryCanUpdateShare", dormitoryCanUpdateShare);
				intent.putExtra("cannotUpdateDormitoryContentTip", cannotUpdateDormitoryContentTip);
				intent.putExtra("dormitoryPriviList", dormitoryPriviList);
				startActivityForResult(intent, 3049);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Keeps ImageLoader tied to the screen's lifecycle: work is paused in onPause and resumed
		// here.
		ImageLoader.getInstance().resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.getInstance().pause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	// 添加和修改值的时候进入UpdateSelfInfoActivity
	private void intentHelper(ContactSomeOneItem data, String title, int iconID, String type) {
		// All three contact kinds share UpdateSelfInfoActivity, told apart by the type key
		// "phone", "mail" or "im". Every result comes back under request 3019, which triggers a
		// full reload.
		Intent intent = new Intent(this, UpdateSelfInfoActivity.class);
		intent.putExtra("contactsome", data);
		intent.putExtra("actionBarTitle", title);
		intent.putExtra("iconID", iconID);
		intent.putExtra("type", type);
		startActivityForResult(intent, 3019);// 编辑返回值
	}

	// 从网络获得属性值
	private void getDataFromNet(final Set<String> nativeSet, final Set<String> restrainSet) {
		
		RequestParams params = new RequestParams();
		// Marks the request as one that needs a logged-in session, handled by SeuHttpClient.
		params.setNeedLogin(true);
		
		SeuHttpClient.getClient().post(Urls.FindUserAttribute_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				
				// The three lists are emptied before the result is checked. A response whose
				// result is not "1", or one that fails to parse, leaves them empty (or partly
				// filled), and showView is not called on that path; the adapters are still told.
				listPhone.clear();
				listEmail.clear();
				listLiveMsg.clear();
				
				if(response != null){
					try {
						// A missing "result" key throws JSONException, so the catch below logs the
						// error and the rest of the parse is skipped.
						String result = response.getString("result");
						
						if (result.equals("1")) {
							JSONObject obj = response.getJSONObject("data");
							JSONArray normalJArray = obj.getJSONArray("normal");
							
							User userNet = new User();
							// Each "normal" entry is a fixed attribute with an "id" and a "value".
							// Its id is always added to netSet, while profile fields and the
							// contact lists are filled only for the ids tested below.
							for (int i = 0; i < normalJArray.length(); i++) {
								JSONObject normalJObj = normalJArray.getJSONObject(i);

								String property = normalJObj.getString("id");
								String value = normalJObj.getString("value");

								// userName and Email are stored in one fixed spelling, so any
								// casing from the server (e.g. "email" -> "Email") matches
								// restrainSet and the ids passed to deleteHelper.
								if (property.equalsIgnoreCase("userName")) {
									netSet.add("userName");
								} else if (property.equalsIgnoreCase("Email")) {
									netSet.add("Email");
								} else {
									netSet.add(property);
								}

								// Gender is written to both the new userNet and the existing user;
								// only a non-null value overwrites user.
								if (property.equalsIgnoreCase("Gender")) { 
									userNet.setSex(value);
									if(user != null) {
										if(value != null) {
											user.setSex(value); 
										}
									}
								}
								if (property.equalsIgnoreCase("userName")) {
									if (value != null) {
										userNet.setUserName(value);
										if (user != null) {
											user.setUserName(value);
										}
									}

								}
								if (property.equalsIgnoreCase("selfIntro")) {
									// The share list is cleared first and stays empty if the entry
									// has no "shares" key. For example, shares ["a","b"] gives
									// items a and b, while [] or [""] gives the single default id
									// "p".
									selfDesPriviList.clear();
									if (normalJObj.has("shares")) {
										JSONArray shareJArray =  normalJObj.getJSONArray("shares");
										if (shareJArray != null && shareJArray.length() > 0 && shareJArray.getString(0).length() > 0) {
											for (int j = 0; j < shareJArray.length(); j++) {
												AttributesItem item1 = new AttributesItem();
												item1.setId(shareJArray.getString(j));
												selfDesPriviList.add(item1);
											}
										} else {
											AttributesItem item1 = new AttributesItem();
											item1.setId("p");
											selfDesPriviList.add(item1);
										}
									}
									
									if (value != null) {
										userNet.setSelfIntroduce(value);
										if (user != null) {
											user.setSelfIntroduce(value);
										}
									}
								}
								
								if (property.equalsIgnoreCase("dormitory")) {
									// Unlike the other fields, the dormitory address is copied to
									// user even when the value is null.
									userNet.setDormitoryAddr(value);
									dormitoryPriviList.clear();
									if (normalJObj.has("shares")) {
										JSONArray shareJArray =  normalJObj.getJSONArray("shares");
										if (shareJArray != null && shareJArray.length() > 0 && shareJArray.getString(0).length() > 0) {
											for (int j = 0; j < shareJArray.length(); j++) {
												AttributesItem item1 = new AttributesItem();
												item1.setId(shareJArray.getString(j));
												dormitoryPriviList.add(item1);
											}
										} else {
											AttributesItem item1 = new AttributesItem();
											item1.setId("p");
											dormitoryPriviList.add(item1);
										}
									}
									if (user != null) {
										user.setDormitoryAddr(value);
									}
								}
	
								// The four fixed phone ids go to the head of listPhone through
								// jSonObjectHelper, which skips any id missing from restrainMap.
								if (property.equalsIgnoreCase("mobilePhone") || property.equalsIgnoreCase("ContactTel")
										|| property.equalsIgnoreCase("dormitoryTel") || property.equalsIgnoreCase("Field4")) {
									jSonObjectHelper(normalJObj, "联系方式", listPhone);

								}
								if (property.equalsIgnoreCase("Email")) {
									jSonObjectHelper(normalJObj, "邮箱", listEmail);

								} 
								
							}
							
							if (user == null) //优化，有本地数据
								user = userNet;
							
							// Local ids are merged in only when there is at least one, so
							// properties known only from login_user survive the restrainSet filter
							// below.
							if (netSet != null && nativeSet != null && nativeSet.size() > 0) //合并网络和本地数据，并去除限制propertys
								netSet.addAll(nativeSet);
							
							// Worked example: netSet {Gender, Email, mobilePhone} with restrainSet
							// {Gender, Email} leaves {Gender, Email}, so deleteHelper then removes
							// the mobilePhone entry from listPhone.
							if (netSet != null)
								netSet.retainAll(restrainSet);
							
							// Each fixed contact property missing from the filtered set has its
							// entry taken out of listPhone or listEmail. List.remove drops only the
							// first entry equal to an item carrying just that id.
							deleteHelper(netSet, "Email");
							deleteHelper(netSet, "mobilePhone");
							deleteHelper(netSet, "ContactTel");
							deleteHelper(netSet, "dormitoryTel");
							deleteHelper(netSet, "Field4");
							
							// A reply without a "phone", "mail" or "im" array throws JSONException
							// here, and showView is then skipped. The entries these arrays add are
							// appended after the fixed items.
							JSONArray phoneJArray = obj.getJSONArray("phone");
							if (phoneJArray != null && phoneJArray.length() > 0) {
								jsonArrayHelper(phoneJArray, "联系方式", listPhone);
							}

							JSONArray mailJArray = obj.getJSONArray("mail");
							if (mailJArray != null && mailJArray.length() > 0) {
								jsonArrayHelper(mailJArray, "邮箱", listEmail);
							}

							JSONArray imJArray = obj.getJSONArray("im");
							if (imJArray != null && imJArray.length() > 0) {
								jsonArrayHelper(imJArray, "即时通讯", listLiveMsg);
							}
							
							showView(netSet);
						} else {
							// When the result is anything other than "1", the server's "reason"
							// text is logged and the lists stay empty.
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
					
				}
				// Runs on every success callback, including failed parses, so the list views
				// always match the lists as they now stand.
				adapterPhone.notifyDataSetChanged();
				adapterEmail.notifyDataSetChanged();
				adapterLiveMsg.notifyDataSetChanged();
				super.onSuccess(statusCode, headers, response);
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * Turns each array element into an item with id, value, name and type, and appends them in
	 * array order. Permissions are set only when a "shares" key exists, and an empty or
	 * blank-first "shares" array becomes the single id "p".
	 */
	void jsonArrayHelper(JSONArray array, String type, List<ContactSomeOneItem> list) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject imJObj = null;
			try {
				imJObj = array.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ContactSomeOneItem item = new ContactSomeOneItem();
			try {
				item.setId(imJObj.getString("id"));
				item.setContent(imJObj.getString("value"));
				item.setName(imJObj.getString("name"));
				item.setType(type);
				List<AttributesItem> permission = new ArrayList<AttributesItem>();

				if (imJObj.has("shares")) {
					JSONArray shareJArray = imJObj.getJSONArray("shares");
					if (shareJArray != null && shareJArray.length() > 0 && shareJArray.getString(0).length() > 0) {
						for (int j = 0; j < shareJArray.length(); j++) {
							AttributesItem item1 = new AttributesItem();
							item1.setId(shareJArray.getString(j));
							permission.add(item1);
						}
						item.setPermission(permission);

					} else {
						// shares 为空时默认权限为 p
						AttributesItem item1 = new AttributesItem();
						item1.setId("p");
						permission.add(item1);
						item.setPermission(permission);
					}
				}
				list.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * @return 返回本地登录信息中存在的字段
	 */
	private Set<String> loadUserInfo() {
		// Maps login_user keys to property ids: sex→Gender, username→userName,
		// telephone→ContactTel, email→Email. The "dormitory" key sets both dormitoryTel and
		// dormitory. It returns the nativeSet field, or null when the JSON is absent, empty or
		// invalid.
		String userJson = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
		if (userJson != null) {
			int length = userJson.length();
			try {
				if (length > 0) {
					JSONObject obj = new JSONObject(userJson);
					try {
						if (obj.has("sex")) {
							nativeSet.add("Gender");
							user.setSex(obj.getString("sex"));
						}

						if (obj.has("username")) {
							nativeSet.add("userName");
							user.setUserName(obj.getString("username"));
						}
						if (obj.has("mobilePhone")) {
							nativeSet.add("mobilePhone");
							user.setMobilePhone(obj.getString("mobilePhone"));
						}
						if (obj.has("telephone")) {
							nativeSet.add("ContactTel");
							user.setTelephone(obj.getString("telephone"));
						}
						if (obj.has("dormitory")) {
							nativeSet.add("dormitoryTel");
							user.setDormitoryTel(obj.getString("dormitory"));
						}
						if (obj.has("Field4")) {
							nativeSet.add("Field4");
							user.setField4(obj.getString("Field4"));
						}
						if (obj.has("email")) {
							nativeSet.add("Email");
							user.setEmail(obj.getString("email"));
						}
						if(obj.has("dormitory")){
							nativeSet.add("dormitory");
							user.setDormitoryAddr(obj.getString("dormitory"));
						}
						

					} catch (Exception e) {
						e.printStackTrace();
					}
					return nativeSet;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}


	private void initData() {
		
		// The return value is ignored; later steps read the nativeSet field that loadUserInfo
		// fills.
		loadUserInfo();
		
		if (hasNet) {
			// Asynchronous path: the reply handler does the merging, filtering and showView work
			// itself.
			getDataFromNet(nativeSet, restrainSet);
			
		} else {
			if (nativeSet != null){
				// Offline path: there is no server data, so the lists keep whatever an earlier
				// load left in them (empty on first start), and only restrainSet filtering and
				// contact removal run before showView.
				nativeSet.retainAll(restrainSet);
			}
			deleteHelper(nativeSet, "Email");
			deleteHelper(nativeSet, "mobilePhone");
			deleteHelper(nativeSet, "ContactTel");
			deleteHelper(nativeSet, "dormitoryTel");
			deleteHelper(nativeSet, "Field4");
			
			showView(nativeSet);
		}

	}

	/**
	 * 标记当前用户已设置头像
	 */
	private void updateCurrentUser(){
		
		// Marks the avatar as set in two places: the database user row and the persisted
		// login_user JSON, which gets hasPhoto 1.
		long userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		DBHelper dbHelper = DBHelper.getInstance(this);
		
		try {
			Dao<User,Long> userDao = dbHelper.getUserDao();
			User _user = userDao.queryForId(userId);
			
			if(_user != null){
				_user.setHasPhoto(true);
				// createOrUpdate writes the changed row back; a user id with no row leaves the
				// database untouched.
				userDao.createOrUpdate(_user);
			}
			
		} catch (SQLException e1) {
			e1.printStackTrace();
		}

		String userJson = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
		JSONObject obj;
		if (userJson != null && userJson.length() > 0) {
			try {
				obj = new JSONObject(userJson);
				// 设置头像
				obj.put("hasPhoto", 1);
				// The cached current user is cleared before login_user is rewritten, so later
				// reads of the current user see the updated JSON.
				SeuMobileUtil.clearCurrentUser();

				PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("login_user", obj.toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void uploadHeadToServer(final String srcPath){
		
		// Created before the request is sent and dismissed in both onFailure and onSuccess.
		final ProgressDialog progressDialog = CommonProgressDialog.createCommonProgressDialog(EditUserDetailActivity.this, null);
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(srcPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		RequestParams params = new RequestParams();
		// Sends the image as multipart field "file" named file.jpg with type image/jpeg.
		params.put("file", inputStream, "file.jpg", "image/jpeg", "file");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Update_User_Photo_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				progressDialog.dismiss();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if(response != null){
					try {
						String result = response.getString("result");
						if (result.equals("1")) {
							File tempPath = new File(srcPath);
							// deleteOnExit only schedules removal when the virtual machine exits;
							// the local file stays on disk until then.
							tempPath.deleteOnExit();
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				progressDialog.dismiss();
				super.onSuccess(statusCode, headers, response);
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// A cancelled or failed edit screen only scrolls back to the top; nothing shown is
		// changed.
		if (resultCode != RESULT_OK) {
			sv.smoothScrollTo(0, 0);
		} else {
			if (requestCode == 1000) { // 设置头像返回的值
				if (intent != null) {
					if (intent.getStringExtra("photoPath") != null) {
						// Order for a new avatar: mark the user as having a photo, show a
						// compressed round-cornered copy, refresh ImageLoader's caches for
						// headUrl, then upload the original file.
						updateCurrentUser();
						String srcPath = intent.getStringExtra("photoPath");
						Bitmap bitmap = ImageUtil.compress(srcPath);
						bitmap = ImageUtil.toRoundCorner(bitmap);
						headImage.setImageBitmap(bitmap);
						headImage.setDrawingCacheEnabled(true);
						headImage.setImageBitmap(headImage.getDrawingCache());

						// 保存图片到缓存目录
						Bitmap bitmap2;
						try {
							bitmap2 = BitmapFactory.decodeFile(srcPath);
							// headUrl is still the empty start value if the login JSON was
							// missing, so it is computed here to get a cache key.
							if(!headUrl.startsWith("http")){
								User user = SeuMobileUtil.getCurrentUser();
								headUrl = ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(user, headImage);
							}
							
							// The full-size decoded file replaces the disk-cache entry, and the
							// memory-cache entries for the same URL are removed so the next load
							// reads the new image.
							ImageLoader.getInstance().getDiskCache().save(headUrl, bitmap2);
							MemoryCacheUtils.removeFromCache(headUrl, ImageLoader.getInstance().getMemoryCache());
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						uploadHeadToServer(srcPath);
					}
				}

			} else if (requestCode == 3019) { // 添加修改值后重新获取数据
				sv.smoothScrollTo(0, 0);
				// A contact add or edit reloads all data. netSet and nativeSet keep their earlier
				// ids, because neither is cleared between loads.
				initData();
			} else if (requestCode == 3027) {
				sv.smoothScrollTo(0, 0);
				if(intent != null) {
					if(intent.getStringExtra("selfDesContent") != null){
						selfNoteContent.setText(intent.getStringExtra("selfDesContent"));
					}
					// The returned share list replaces the old one; the share label below is then
					// rebuilt from selfDesPriviList whether or not one came back.
					if(intent.getExtras().getSerializable("listPreviliege") != null) {
						selfDesPriviList.clear();
						selfDesPriviList.addAll((Collection<? extends AttributesItem>) intent.getExtras().getSerializable("listPreviliege"));
					}
				}
				 // Turns the share ids into the label text shown beside the self-introduction.
				 String priviledge = SeuMobileUtil.getAttributePriviledge(selfDesPriviList);
				selfNoteShareView.setText(priviledge);
			} else if (requestCode == 3028) {
				sv.smoothScrollTo(0, 0);
				if (intent != null) {
					if (intent.getStringExtra("sexContent") != null) {
						sexView.setText(intent.getStringExtra("sexContent"));
					}
					// Same replace-then-relabel step as request 3027, applied to the gender share
					// list.
					if (intent.getExtras().getSerializable("listPreviliege") != null) {
						sexPriviList.clear();
						sexPriviList.addAll((Collection<? extends AttributesItem>) intent.getExtras().getSerializable("listPreviliege"));
					}
				}
				String priviledge = SeuMobileUtil.getAttributePriviledge(sexPriviList);
				sexShareView.setText(priviledge);
			} else if (requestCode == 3049) {
				sv.smoothScrollTo(0, 0);
				if (intent != null) {
					if (intent.getStringExtra("dormitoryContent") != null) {
						dormitoryContentView.setText(intent.getStringExtra("dormitoryContent"));
					}
					// Same replace-then-relabel step, applied to the dormitory share list.
					if (intent.getExtras().getSerializable("listPreviliege") != null) {
						dormitoryPriviList.clear();
						dormitoryPriviList.addAll((Collection<? extends AttributesItem>) intent.getExtras().getSerializable("listPreviliege"));
					}
				}
				String priviledge = SeuMobileUtil.getAttributePriviledge(dormitoryPriviList);
				dormitoryShareView.setText(priviledge);
			} else if (requestCode == 5024) {
				sv.smoothScrollTo(0, 0);
				if (intent != null) {
					if (intent.getStringExtra("userName") != null) {
						userNameTextView.setText(intent.getStringExtra("userName"));
					}
				}
			}
		}

	}

	/**
	 * Marks every contact item editable and counts the extra items in each list. A section is
	 * visible only when its list is non-empty, and the instant-messaging section keeps its layout
	 * visibility.
	 */
	private void showView(Set<String> set) { // set -> 网络+本地+restrain
		int listPhoneDefineCount = 0;
		int listEmailDefineCount = 0;
		int listLiveMsgDefineCount = 0;
		// 标记为可编辑，并统计自定义项
		for (ContactSomeOneItem item : listPhone) {
			item.setCanEdit(true);
			if (item.isExtra()) {
				listPhoneDefineCount++;
			}
		}

		for (ContactSomeOneItem item : listEmail) {
			item.setCanEdit(true);
			if (item.isExtra()) {
				listEmailDefineCount++;
			}
		}

		for (ContactSomeOneItem item : listLiveMsg) {
			item.setCanEdit(true);
			if (item.isExtra()) {
				listLiveMsgDefineCount++;
			}
		}

		if (listPhone.size() > 0) {
			intoPhoneLayout.setVisibility(View.VISIBLE);
		} else {
			intoPhoneLayout.setVisibility(View.GONE);
		}

		if (listEmail.size() > 0) {
			intoEmailLayout.setVisibility(View.VISIBLE);
		} else {
			intoEmailLayout.setVisibility(View.GONE);
		}
		
		adapterPhone.notifyDataSetChanged();
		adapterEmail.notifyDataSetChanged();
		adapterLiveMsg.notifyDataSetChanged();
		// Set just before the icon is hidden, so a saved instance state records that loading has
		// finished.
		initDone = true;
		if (initDone) {
			centerImageView.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Builds items exactly as jsonArrayHelper does, one per array element, appended in order with
	 * the same "p" default for empty shares.
	 */
	void JSonArrayHelper(JSONArray array, String type, List<ContactSomeOneItem> list) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject imJObj = null;
			try {
				imJObj = array.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ContactSomeOneItem item = new ContactSomeOneItem();
			try {
				item.setId(imJObj.getString("id"));
				item.setContent(imJObj.getString("value"));
				item.setName(imJObj.getString("name"));
				item.setType(type);

				List<AttributesItem> permission = new ArrayList<AttributesItem>();

				if (imJObj.has("shares")) {
					JSONArray shareJArray = imJObj.getJSONArray("shares");
					if (shareJArray != null && shareJArray.length() > 0 && shareJArray.getString(0).length() > 0) {
						for (int j = 0; j < shareJArray.length(); j++) {
							AttributesItem item1 = new AttributesItem();
							item1.setId(shareJArray.getString(j));
							permission.add(item1);
						}
						item.setPermission(permission);

					} else {
						// shares 为空时默认权限为 p
						AttributesItem item1 = new AttributesItem();
						item1.setId("p");
						permission.add(item1);
						item.setPermission(permission);
					}
				}
				list.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 受限属性插入到列表头部
	void jSonObjectHelper(JSONObject obj, String type, List<ContactSomeOneItem> list) {
		// Builds one fixed item marked not extra and carrying the flags and tip from restrainMap;
		// any id casing of "email" becomes "Email" before the lookup.
		ContactSomeOneItem item = new ContactSomeOneItem();
		try {
			String id;
			if (obj.getString("id").equalsIgnoreCase("email")) {
				id = "Email";
			} else {
				id = obj.getString("id");
			}
			
			if (restrainMap.containsKey(id)) {
				item.setCanUpdateShare(restrainMap.get(id).isCanUpdateShare());
				item.setCanUpdateContent(restrainMap.get(id).isCanUpdateContent());
				item.setCannotUpdateContentTip(restrainMap.get(id).getCannotUpdateContentTip());
				item.setId(id);
				item.setContent(obj.getString("value"));
				item.setName(obj.getString("name"));
				item.setType(type);
				item.setExtra(false);
				List<AttributesItem> permission = new ArrayList<AttributesItem>();
				if (obj.has("shares")) {
					JSONArray shareJArray = obj.getJSONArray("shares");
					if (shareJArray != null && shareJArray.length() > 0 && shareJArray.getString(0).length() > 0) {
						for (int j = 0; j < shareJArray.length(); j++) {
							AttributesItem item1 = new AttributesItem();
							item1.setId(shareJArray.getString(j));
							permission.add(item1);
						}
						item.setPermission(permission);
					} else {
						// shares 为空时默认权限为 p
						AttributesItem item1 = new AttributesItem();
						item1.setId("p");
						permission.add(item1);
						item.setPermission(permission);
					}
				}
				// Each fixed item goes to index 0, so they end up in reverse server order:
				// "normal" entries mobilePhone then ContactTel give [ContactTel, mobilePhone], and
				// the array items are appended after them.
				list.add(0, item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void deleteHelper(Set<String> set, String id) {
		// When the id is not in the set, any equal item is removed from both listPhone and
		// listEmail, whichever one holds it.
		if (!set.contains(id)) {
			ContactSomeOneItem item = new ContactSomeOneItem();
			item.setId(id);
			listPhone.remove(item);
			listEmail.remove(item);
		}
	}
	
	private void loadRestrainSet() {
		
		// Loads the allowed ids, then the flags for the current user type. A property missing from
		// the map gets both flags false and an empty tip, so its row cannot be edited.
		restrainSet = SystemConfigUtil.getInstance(getApplicationContext()).getPropertyNamesByType();
		String type = SystemConfigUtil.getInstance(getApplicationContext()).getType();
		restrainMap = SystemConfigUtil.getInstance(getApplicationContext()).getPropertysCan(type);
		if (restrainMap.containsKey("selfIntro")) {
			selfDescripCanUpdateContent = restrainMap.get("selfIntro").isCanUpdateContent();
			selfDescripCanUpdateShare = restrainMap.get("selfIntro").isCanUpdateShare();
			cannotUpdateSelfDesTip = restrainMap.get("selfIntro").getCannotUpdateContentTip();
		} else {
			selfDescripCanUpdateContent = false;
			selfDescripCanUpdateShare = false;
			cannotUpdateSelfDesTip = "";
		}
		
		if (restrainMap.containsKey("Gender")) {
			sexCanUpdateContent = restrainMap.get("Gender").isCanUpdateContent();
			sexCanUpdateShare = restrainMap.get("Gender").isCanUpdateShare();
			cannotUpdateSexContentTip = restrainMap.get("Gender").getCannotUpdateContentTip();
		} else {
			sexCanUpdateContent = false;
			sexCanUpdateShare = false;
			cannotUpdateSexContentTip = "";
		}
		
		if (restrainMap.containsKey("dormitory")) {
			dormitoryCanUpdateContent = restrainMap.get("dormitory").isCanUpdateContent();
			dormitoryCanUpdateShare = restrainMap.get("dormitory").isCanUpdateShare();
			cannotUpdateDormitoryContentTip = restrainMap.get("dormitory").getCannotUpdateContentTip();
		} else {
			dormitoryCanUpdateContent = false;
			dormitoryCanUpdateShare = false;
			cannotUpdateDormitoryContentTip = "";
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only initDone is saved; lists and other fields are rebuilt by onCreate when the activity
		// is recreated.
		outState.putBoolean("initDone", initDone);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so centerImageView already exists when it is hidden here.
		initDone = savedInstanceState.getBoolean("initDone");
		
		if(initDone){
			centerImageView.setVisibility(View.GONE);
		}
	}
	private boolean checkLimit(int count) {
		// The attribute limit is read from the "maxAttrNumber" preference and defaults to 4 when
		// it is missing or empty. The method returns true once count reaches the limit, so with
		// the default a count of 4 returns true and 3 returns false.
		String max_num=PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("maxAttrNumber");
		int MAX_NUM;
		if (max_num==null||max_num.equals("")){
			MAX_NUM=4;
		}else{
			MAX_NUM=Integer.parseInt(max_num);
		}
		if(count >= MAX_NUM) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the user row for userId off the main thread and collects an id for each non-null
	 * field, including selfIntro, which loadUserInfo does not add. It then replaces user, and
	 * onPostExecute passes this fresh set to getDataFromNet when the network was available.
	 */
	class ReadDataTask extends AsyncTask<Object, Integer, Set<String>> {
		@Override
		protected Set<String> doInBackground(Object... params) {
			Set<String> nativeSet = new HashSet<String>();
			try {
				userDao = getDBHelper().getUserDao();
				User userCopy = userDao.queryForId(userId);
				if (userCopy != null) {
					if (userCopy.getSex() != null) {
						nativeSet.add("Gender");
					}
					if (userCopy.getUserName() != null) {
						nativeSet.add("userName");
					}
					if (userCopy.getMobilePhone() != null) {
						nativeSet.add("mobilePhone");
					}
					if (userCopy.getTelephone() != null) {
						nativeSet.add("ContactTel");
					}
					if (userCopy.getSelfIntroduce() != null) {
						nativeSet.add("selfIntro");
					}
					if (userCopy.getDormitoryTel() != null) {
						nativeSet.add("dormitoryTel");
					}
					if (userCopy.getField4() != null) {
						nativeSet.add("Field4");
					}
					if (userCopy.getEmail() != null) {
						nativeSet.add("Email");
					}
					if(userCopy.getDormitoryAddr() != null) {
						nativeSet.add("dormitory");
					}
					user = userCopy;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return nativeSet;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Set<String> nativeSet) {
			super.onPostExecute(nativeSet);
			if (hasNet) {
				getDataFromNet(nativeSet, restrainSet);
			}
		}
	}
	
	
}
