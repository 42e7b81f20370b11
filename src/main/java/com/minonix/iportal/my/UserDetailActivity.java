/*
 * Shows the signed-in user's own profile: name, sex icon, departments, head photo, and contact
 * rows for phone, email and instant messaging, with entry points for editing, replacing the photo
 * and signing out. onCreate builds the views and then loads data. Fields cached in the login_user
 * preference JSON fill nativeSet first. When a network is present, a server attribute request then
 * fills the three row lists and netSet. Both key sets are cut down to the configured restricted
 * field names before showView, and deleteHelper drops phone and email rows whose key did not
 * survive. Results from the editor (request 3038) and the photo picker (request 1000) come back
 * through onActivityResult, and exitActivity reports any change to the caller.
 */
package com.minonix.iportal.my;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.NetWorkHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.ImgScrollView;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户个人信息详情
 */
public class UserDetailActivity extends BaseActivity {
	private ImageView headImage;
	private TextView nameText; // 姓名
	private TextView orgText; // 院系
	private TextView exitText; // 退出
	private LinearLayout titleLayout;
	private TextView selfIntroText;
	private LinearLayout selfInfoLayout;// 自我介绍布局

	/**
	 * The same list objects are handed to the adapters in initViews; getDataFromNet clears and
	 * refills them, and showView then calls notifyDataSetChanged.
	 */
	private ArrayList<ContactSomeOneItem> listPhone = new ArrayList<ContactSomeOneItem>();
	private ArrayList<ContactSomeOneItem> listEmail = new ArrayList<ContactSomeOneItem>();
	private ArrayList<ContactSomeOneItem> listLiveMsg = new ArrayList<ContactSomeOneItem>();
	private SimpleScrollListView phoneListView;
	private SimpleScrollListView emailListView;
	private SimpleScrollListView liveMsgListView;
	private UserDetailAdapter adapterPhone;
	private UserDetailAdapter adapterEmail;
	private UserDetailAdapter adapterLiveMsg;
	private boolean hasNet = false;// 是否有网络
	/**
	 * Filled by loadUserInfo from the preference JSON, then overwritten field by field by
	 * getDataFromNet; showView reads its user name.
	 */
	private User user = new User();
	private ArrayList<AttributesItem> selfDesPriviList = new ArrayList<AttributesItem>();
	/**
	 * Field names restricted by the current configuration type; both key sets are intersected with
	 * it, so a field stays visible only if it appears here.
	 */
	private Set<String> restrainSet = null;// 需要受权限控制的数据集合
	/**
	 * Set once loadUserInfo has parsed the cached user, and carried across recreation by
	 * onSaveInstanceState.
	 */
	private boolean initDone = false;
	/**
	 * Becomes true after a new head photo or a return from the editor; exitActivity then returns
	 * RESULT_OK with this flag as an extra.
	 */
	private boolean isChangeHeadImage = false;
	private TextView editView; // 编辑
	private ImageView backView;// 返回按钮
	private LinearLayout backLinearLayout;// 返回所在布局
	private ImageView showMoreBt;

	/**
	 * True while the self-introduction is collapsed to two lines; detailMoreListener flips it on
	 * each tap.
	 */
	private boolean showMoreflag = false;
	/**
	 * Remembers that the introduction once ran past two lines, so MyOpenTask keeps it collapsed on
	 * later runs.
	 */
	private boolean moreTag = false;
	boolean selfNoteChange = false;
	private ImgScrollView sv;
	private TextView titleNameView;
	/**
	 * Per field name, whether its content and its sharing may be updated; jSonObjectHelper keeps
	 * only the fields present here.
	 */
	private Map<String, CanUpdateTool> restrainMap;
	private TextView dormitoryContentView;
	private ImageView dormitoryIcon;
	private LinearLayout dormitoryLayout;
	private ArrayList<AttributesItem> dormitoryPriviList = new ArrayList<AttributesItem>();

	/**
	 * Guards exitListener so that a second tap while ExitUtil is still clearing does not start
	 * another exit.
	 */
	private boolean isExiting = false;// 是否正在退出
	private DBHelper dbHelper;
	private Dao<DepartmentUser, Long> deptUserDao;
	private Dao<Department, Long> deptDao;
	private Dao<User, Long> userDao;
	/**
	 * Title bar height in pixels, taken from 50 dp in initTitleNameView and used with the image
	 * height as the end of the title fade.
	 */
	private int titleHeight = 0;
	private TextView dormitoryShareView;
	private TextView selfinfoShareView;
	private String fromActivity;
	/**
	 * Head image URL returned by ShowHeadUtil; onActivityResult saves a new photo into the image
	 * loader's disk cache under this key.
	 */
	private String headUrl = "";
	/**
	 * Set in initViews from SeuMobileUtil and replaced by initUserInfo from the login_user JSON;
	 * the department query and exitClear use it.
	 */
	private long userId;
	/**
	 * Field keys seen in server responses; it is never cleared, so keys from earlier loads stay in
	 * it.
	 */
	private Set<String> netSet = new HashSet<String>();
	/**
	 * Field keys found in the cached login JSON, under the names that the filtering and
	 * deleteHelper use.
	 */
	private Set<String> nativeSet = new HashSet<String>();

	/**
	 * Creates the helper on first use from the application context and reuses it afterwards.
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
		// initViews must run first, because it loads restrainSet and restrainMap and creates the
		// list views and adapters that initData and the network callback use.
		initViews();
		initData();
	}

	private void initViews() {
		setContentView(R.layout.activity_userdetail15);
		// Checked once here; initData, including the reload after editing, uses this value rather
		// than checking again.
		hasNet = NetWorkHelper.isNetworkAvailable(getApplicationContext());// 是否有网络
		// Must come before any data load, since jSonObjectHelper reads restrainMap and both load
		// paths intersect with restrainSet.
		loadRestrainSet();
		userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		fromActivity = getIntent().getStringExtra("fromActivity");
		exitText = (TextView) findViewById(R.id.exit_textview);
		// 返回按钮
		backView = (ImageView) findViewById(R.id.userdetail_back_imageview);
		backLinearLayout = (LinearLayout) findViewById(R.id.userdetail_back_linearLayout);
		backView.setOnClickListener(backListener);
		backLinearLayout.setOnClickListener(backListener);
		// 编辑按钮
		editView = (TextView) findViewById(R.id.userdetail_edit_textview);
		// The config value chooses only the button label; the click action is the same either way.
		if (Urls.userRightBarType == 0) {
			editView.setText("编辑");
		} else {
			editView.setText("修改");
		}
		editView.setOnClickListener(rightListener);

		// When the screen is opened from the contact screen, the sign-out entry is hidden.
		if (fromActivity != null && ("contactSomeOne").equals(fromActivity)) {
			exitText.setVisibility(View.GONE);
		}
		headImage = (ImageView) findViewById(R.id.contact_some_one_head_img);
		nameText = (TextView) findViewById(R.id.contact_some_one_name_view);
		orgText = (TextView) findViewById(R.id.contact_some_one_org_view);

		// Uses the userId from SeuMobileUtil, because initUserInfo, which may replace it, runs
		// later in this method.
		String depNameStr = queryDepartmentNamesForUid(userId);
		orgText.setVisibility(View.VISIBLE);
		// trim removes the separator spaces that the query appends after the last name.
		orgText.setText(depNameStr.trim());
		selfIntroText = (TextView) findViewById(R.id.userdetail_self_intro15);
		selfInfoLayout = (LinearLayout) findViewById(R.id.selefinfo_layout);
		showMoreBt = (ImageView) findViewById(R.id.userdetail_show_more_view15);
		showMoreBt.setOnClickListener(detailMoreListener);
		titleLayout = (LinearLayout) findViewById(R.id.userdetail_title_layout);
		TextView contactSomeOneSelfIntroName = (TextView) findViewById(R.id.contact_some_one_self_intro_name);
		/* 四个字长度的自我介绍字段 */
		LinearLayout.LayoutParams introTextParms = new LinearLayout.LayoutParams(
				(int) (contactSomeOneSelfIntroName.getTextSize() + 1) * 4, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The width is the text size plus one, cut to an int, times four; a 14.5 px font gives
		// (int)15.5 = 15, so 60 px, room for about four characters.
		contactSomeOneSelfIntroName.setLayoutParams(introTextParms);

		dormitoryLayout = (LinearLayout) findViewById(R.id.con_dormitory_layout);
		TextView dormitoryName = (TextView) findViewById(R.id.con_dormitory_name_view);
		LinearLayout.LayoutParams dormParms = new LinearLayout.LayoutParams(
				(int) (dormitoryName.getTextSize() + 1) * 4, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Same four-character width rule for the dormitory label.
		dormitoryName.setLayoutParams(dormParms);
		dormitoryContentView = (TextView) findViewById(R.id.con_dormitory_content_view);
		dormitoryIcon = (ImageView) findViewById(R.id.con_dormitory_icon);

		exitText.setOnClickListener(exitListener);
		// Runs before the adapters exist and fills headUrl, which the photo result handler needs.
		initUserInfo();// 读取用户信息
		initTitleNameView();
		phoneListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_phone);
		emailListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_email);
		liveMsgListView = (SimpleScrollListView) findViewById(R.id.userdetail_simplelistview_livemsg);
		adapterPhone = new UserDetailAdapter(this, listPhone);
		adapterEmail = new UserDetailAdapter(this, listEmail);
		adapterLiveMsg = new UserDetailAdapter(this, listLiveMsg);
		phoneListView.setAdapter(adapterPhone);
		emailListView.setAdapter(adapterEmail);
		liveMsgListView.setAdapter(adapterLiveMsg);
		// Any change to the introduction sets selfNoteChange, which MyOpenTask reads.
		selfIntroText.addTextChangedListener(selfNotewatcher);// 自我介绍编辑监听
		selfinfoShareView = (TextView) findViewById(R.id.userinfo_share_view);
		dormitoryShareView = (TextView) findViewById(R.id.dormitory_share_view);
	}

	private void initTitleNameView() {
		sv = (ImgScrollView) findViewById(R.id.scroll_view_userdetail15);
		sv.smoothScrollTo(0, 0);
		sv.setViewGroup(titleLayout);
		// The leading 00 alpha byte makes the title bar start fully transparent before any
		// scrolling.
		titleLayout.setBackgroundColor(Color.parseColor("#002659af"));
		titleNameView = (TextView) findViewById(R.id.userdetail_name_textview);
		titleHeight = UICommonUtil.dp2px(this, 50);
		sv.setTitleChangeListener(new ImgScrollView.TitleChangeListener() {
			int nameY = 0;
			int titleY = 0;
			boolean first = true;

			@Override
			public void onScrollChanged(int t, float imgHeight) {
				// Window positions are measured only on the first callback; the gap nameY - titleY
				// is the scroll offset used as the start of the fade.
				if (first) {
					int[] location1 = new int[2];
					titleNameView.getLocationInWindow(location1); // 控件在窗口中的x，y坐标
					titleY = location1[1];
					int[] location2 = new int[2];
					nameText.getLocationInWindow(location2); // 控件在窗口中的x，y坐标
					nameY = location2[1];
					first = false;
				}
				// Between the start offset and imgHeight - titleHeight, the header name is hidden
				// and the title text fades from grey 0x88 towards white. With a start of 100, an
				// end of 300 and t = 200: total is 200, height is 100, def is 0.5, and colorInt is
				// 136 + 119 * 0.5 = 195, hex c3, giving colour #ffc3c3c3.
				if (t > nameY - titleY && t < imgHeight - titleHeight) {
					nameText.setVisibility(View.INVISIBLE);
					orgText.setVisibility(View.INVISIBLE);
					titleNameView.setText(nameText.getText().toString());
					titleNameView.setVisibility(View.VISIBLE);
					float total = (imgHeight - titleHeight) - (nameY - titleY);
					float height = t - (nameY - titleY);
					double def = height / total;
					int colorInt = (int) (Integer.parseInt("88", 16) + (Integer.parseInt("ff", 16) - Integer
							.parseInt("88", 16)) * def);
					String colorSub = Integer.toHexString(colorInt);
					// Zero-pads a one-digit hex value so the colour string keeps two digits per
					// channel.
					if (colorSub.length() == 1) {
						colorSub = "0" + colorSub;
					}
					String color = "#ff" + colorSub + colorSub + colorSub;
					titleNameView.setTextColor(Color.parseColor(color));
				} else if (t >= imgHeight - titleHeight) {
					titleNameView.setText(nameText.getText().toString());
					titleNameView.setVisibility(View.VISIBLE);
					nameText.setVisibility(View.INVISIBLE);
					orgText.setVisibility(View.INVISIBLE);
					titleNameView.setTextColor(getResources().getColor(R.color.white_bg));
				} else {
					titleNameView.setText("");
					titleNameView.setVisibility(View.INVISIBLE);
					nameText.setVisibility(View.VISIBLE);
					orgText.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onTitleChange(boolean show) {
			}
		});
	}

	/**
	 * Reads userId from the cached login JSON and lets ShowHeadUtil draw the head image, keeping
	 * the returned URL in headUrl; a missing or malformed JSON leaves userId and headUrl as they
	 * were.
	 */
	private void initUserInfo() {
		String userJson = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
		if (userJson != null && userJson.length() > 0) {
			JSONObject obj;
			try {
				obj = new JSONObject(userJson);
				userId = Long.parseLong(obj.get("userId").toString());
				// This local user shadows the field and is used only for the head image.
				User user = SeuMobileUtil.getCurrentUser();
				headUrl = ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(user, headImage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void uploadHeadToServer(String srcPath) {
		// Posts the image as a multipart file part with login required, and dismisses the progress
		// dialog in both the success and the failure callback.
		final ProgressDialog progressDialog = CommonProgressDialog.createCommonProgressDialog(this, null);
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(srcPath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		RequestParams params = new RequestParams();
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
				if (response != null) {
					try {
						// On result "1" the local file is marked for deletion when the VM exits;
						// any other result logs the server's reason.
						if (response.getString("result").equals("1")) {
							File tempPath = new File(srcPath);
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

	// 点击返回事件
	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			exitActivity();
		}
	};
	// 自我介绍里显示更多
	private View.OnClickListener detailMoreListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// A tap while collapsed expands to the full text and shows the close icon; a tap while
			// expanded cuts back to two lines with an end ellipsis and shows the open icon.
			if (showMoreflag) {
				showMoreflag = false;
				selfIntroText.setEllipsize(null);
				// showMoreflag is false at this point, so this turns single-line mode off.
				selfIntroText.setSingleLine(showMoreflag);
				showMoreBt.setVisibility(View.VISIBLE);
				showMoreBt.setImageResource(R.drawable.slide_close_btn);
			} else {
				showMoreflag = true;
				selfIntroText.setLines(2);
				showMoreBt.setVisibility(View.VISIBLE);
				selfIntroText.setEllipsize(TextUtils.TruncateAt.END);
				showMoreBt.setImageResource(R.drawable.slide_open_btn);
			}
		}
	};

	// 页面编辑事件
	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Request code 3038 makes onActivityResult reload the data and mark the page changed
			// when the editor returns RESULT_OK.
			Intent intent = new Intent(UserDetailActivity.this, EditUserDetailActivity.class);
			startActivityForResult(intent, 3038);
		}
	};

	// 个人空间退出按钮
	private View.OnClickListener exitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 增加判断，如果正在退出，就不退出
			if (!isExiting) {
				// Set before ExitUtil starts and cleared only in onDone, so repeated taps during
				// sign-out are ignored.
				isExiting = true;
				ExitUtil exitUtil = new ExitUtil(UserDetailActivity.this);
				exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
					@Override
					public void onDone() {
						isExiting = false;
						// With NO_ANONYMOUS equal to 1 the caller gets RESULT_OK; otherwise the
						// login screen is opened. This screen finishes in both cases.
						if (Urls.NO_ANONYMOUS == 1) {
							setResult(RESULT_OK);
							finish();
						} else {
							SeuMobileUtil.toLoginMain(UserDetailActivity.this);
							finish();
						}
					}
				});
				// Starts the clearing for this user; onDone above runs when ExitUtil reports
				// completion.
				exitUtil.exitClear(userId);
			}
		}
	};

	@Override
	public void onBackPressed() {
		// exitActivity sets any result and finishes before super handles back, so the change flag
		// reaches the caller.
		exitActivity();
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with pause below, so image loading is halted while the screen is not in the
		// foreground.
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

	// 更新当前登录用户的信息
	private void updateCurrentUser() {
		// Marks the stored user row as having a photo, then writes hasPhoto 1 into the login_user
		// JSON so both local copies agree.
		long userId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		DBHelper dbHelper = DBHelper.getInstance(this);
		try {
			Dao<User, Long> userDao = dbHelper.getUserDao();
			User _user = userDao.queryForId(userId);
			if (_user != null) {
				_user.setHasPhoto(true);
				userDao.createOrUpdate(_user);
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		// 更新本地保存的登录用户信息，并清除缓存的当前用户
		String userJson = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
		if (userJson != null && userJson.length() > 0) {
			JSONObject obj;
			try {
				obj = new JSONObject(userJson);
				obj.put("hasPhoto", 1);
				SeuMobileUtil.clearCurrentUser();
				PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("login_user", obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读取本地登录用户信息
	 */
	private Set<String> loadUserInfo() {
		// Returns nativeSet when the JSON parses with username and sex present, otherwise null;
		// initData ignores the return value and reads the field.
		Set<String> set = null;
		String userJson = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
		if (userJson != null && userJson.length() > 0) {
			JSONObject obj = null;
			try {
				obj = new JSONObject(userJson);
				String userName = obj.get("username").toString();
				String userSex = obj.get("sex").toString();
				nameText.setVisibility(View.VISIBLE);
				nameText.setText(userName);

				Drawable sexDraw;
				// Only sex "2" gets the woman icon; any other value, including an empty one, gets
				// the man icon.
				if (userSex != null && userSex.equals("2")) {
					sexDraw = getResources().getDrawable(R.drawable.sex_sign_woman);
				} else {
					sexDraw = getResources().getDrawable(R.drawable.sex_sign_man);
				}
				Drawable sexBlank = getResources().getDrawable(R.drawable.sex_sign_blank);

				// setCompoundDrawables uses each drawable's bounds, so the bounds are set to the
				// minimum size first; the blank icon goes on the left and the sex icon on the
				// right.
				sexDraw.setBounds(0, 0, sexDraw.getMinimumWidth(), sexDraw.getMinimumHeight());
				sexBlank.setBounds(0, 0, sexBlank.getMinimumWidth(), sexBlank.getMinimumHeight());
				nameText.setCompoundDrawables(sexBlank, null, sexDraw, null);
				nameText.setCompoundDrawablePadding(5);
				initDone = true;
				// Each key present in the JSON is copied into user and recorded in nativeSet; a
				// failure part way through keeps the keys added so far.
				try {
					if (obj.has("username")) {
						nativeSet.add("userName");
						user.setUserName(obj.getString("username"));
					}
					if (obj.has("mobilePhone")) {
						nativeSet.add("mobilePhone");
						user.setMobilePhone(obj.getString("mobilePhone"));
					}
					if (obj.has("telephone")) {
						// The JSON telephone value is keyed as ContactTel, the id that
						// getDataFromNet and deleteHelper use for that row.
						nativeSet.add("ContactTel");
						user.setTelephone(obj.getString("telephone"));
					}
					// The same dormitory value serves as the dormitory phone here and as the
					// dormitory address below.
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
					if (obj.has("dormitory")) {
						nativeSet.add("dormitory");
						user.setDormitoryAddr(obj.getString("dormitory"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				set = nativeSet;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return set;
	}

	/**
	 * The parameters shadow the fields of the same name; initData passes those fields.
	 */
	private void getDataFromNet(final Set<String> nativeSet, final Set<String> restrainSet) {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.FindUserAttribute_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// All three lists are cleared before the response is checked, so rows are never
				// duplicated across reloads.
				listPhone.clear();
				listEmail.clear();
				listLiveMsg.clear();
				if (response != null) {
					try {
						String result = response.getString("result");
						if (result.equals("1")) {
							JSONObject obj = response.getJSONObject("data");
							JSONArray normalJArray = obj.getJSONArray("normal");
							User userNet = new User();
							// 解析normal节点下数据
							for (int i = 0; i < normalJArray.length(); i++) {
								JSONObject normalJObj = normalJArray.getJSONObject(i);
								String property = normalJObj.getString("id");
								String value = normalJObj.getString("value");
								// userName and Email are stored in one fixed spelling so they
								// match the keys used in nativeSet, restrainSet and deleteHelper.
								// Other ids are kept exactly as the server sent them.
								if (property.equalsIgnoreCase("userName")) {
									netSet.add("userName");
								} else if (property.equalsIgnoreCase("Email")) {
									netSet.add("Email");
								} else {
									netSet.add(property);
								}
								// Gender and userName go straight into user; a null value leaves
								// the earlier cached value in place.
								if (property.equalsIgnoreCase("Gender")) {
									userNet.setSex(value);
									if (user != null && value != null) {
										user.setSex(value);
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
								// A shares array that is empty or whose first entry is empty
								// becomes a single "p" permission, and with no shares key the list
								// stays empty; shares ["1","2"] gives two items with ids 1 and 2.
								if (property.equalsIgnoreCase("selfIntro")) {
									AttributesItem item;
									JSONArray shareJArray;
									selfDesPriviList.clear(); // 自我介绍项权限设置
									if (normalJObj.has("shares")) {
										shareJArray = normalJObj.getJSONArray("shares");
										if (shareJArray != null && shareJArray.length() > 0
												&& shareJArray.getString(0).length() > 0) {
											for (int j = 0; j < shareJArray.length(); j++) {
												item = new AttributesItem();
												item.setId(shareJArray.getString(j)); // "shares":["1","2"]
												selfDesPriviList.add(item);
											}
										} else {
											item = new AttributesItem(); // 若shares为空，则默认权限为"p"
											item.setId("p");
											selfDesPriviList.add(item);
										}
									}
									if (value != null) {// 自我介绍数据
										userNet.setSelfIntroduce(value);
										if (user != null) {
											user.setSelfIntroduce(value);
										}
									}
								}
								if (property.equalsIgnoreCase("dormitory")) {
									AttributesItem item;
									JSONArray shareJArray;
									userNet.setDormitoryAddr(value);// 宿舍数据
									// Dormitory permissions follow the same shares rule as the
									// self-introduction.
									dormitoryPriviList.clear(); // 宿舍项权限设置
									if (normalJObj.has("shares")) {
										shareJArray = normalJObj.getJSONArray("shares");
										if (shareJArray != null && shareJArray.length() > 0
												&& shareJArray.getString(0).length() > 0) {
											for (int j = 0; j < shareJArray.length(); j++) {
												item = new AttributesItem();
												item.setId(shareJArray.getString(j)); // "shares":["1","2"]
												dormitoryPriviList.add(item);
											}
										} else {
											item = new AttributesItem(); // 若shares为空，则默认权限为"p"
											item.setId("p");
											dormitoryPriviList.add(item);
										}
									}
									if (user != null) {
										user.setDormitoryAddr(value);
									}
								}
								// 读取手机号码
								if (property.equalsIgnoreCase("mobilePhone") || property.equalsIgnoreCase("ContactTel")
										|| property.equalsIgnoreCase("dormitoryTel") || property.equalsIgnoreCase("Field4")) {
									jSonObjectHelper(normalJObj, "联系方式", listPhone);
								}
								// 读取邮箱
								if (property.equalsIgnoreCase("Email")) {
									jSonObjectHelper(normalJObj, "邮箱", listEmail);
								}
							}
							if (user == null) {
								user = userNet;
							}
							// The cached keys are merged in, then every key outside restrainSet is
							// dropped. For example, netSet {userName, Email, Gender}, nativeSet
							// {mobilePhone} and restrainSet {userName, mobilePhone} leave
							// {userName, mobilePhone}, so deleteHelper then removes the Email row.
							if (netSet != null && nativeSet != null && nativeSet.size() > 0) {
								netSet.addAll(nativeSet);
							}
							if (netSet != null) {
								netSet.retainAll(restrainSet);
							}
							// These run before the phone, mail and im arrays are parsed, so only
							// rows built from normal are filtered.
							deleteHelper(netSet, "Email");
							deleteHelper(netSet, "mobilePhone");
							deleteHelper(netSet, "ContactTel");
							deleteHelper(netSet, "dormitoryTel");
							deleteHelper(netSet, "Field4");
							// 解析phone节点下数据
							JSONArray phoneJArray = obj.getJSONArray("phone");
							if (phoneJArray != null && phoneJArray.length() > 0) {
								jsonArrayHelper(phoneJArray, "联系方式", listPhone);
							}
							// 解析mail节点下数据
							JSONArray mailJArray = obj.getJSONArray("mail");
							if (mailJArray != null && mailJArray.length() > 0) {
								jsonArrayHelper(mailJArray, "邮箱", listEmail);
							}
							// 解析IM节点下数据
							JSONArray imJArray = obj.getJSONArray("im");
							if (imJArray != null && imJArray.length() > 0) {
								jsonArrayHelper(imJArray, "即时通讯", listLiveMsg);
							}
							showView(netSet);
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(TAG, "解析json数据失败", e);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * Online, the display happens in the network callback; offline, the cached keys are filtered
	 * and shown with whatever rows the lists already hold.
	 */
	private void initData() {
		loadUserInfo();
		if (hasNet) {
			getDataFromNet(nativeSet, restrainSet);
		} else {
			if (nativeSet != null) {
				// Filters the nativeSet field in place; loadUserInfo adds the keys again on its
				// next run.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 1000) {
				if (intent != null && intent.getStringExtra("photoPath") != null) { // 是修改头像
					String srcPath = intent.getStringExtra("photoPath");
					// The compressed, round-cornered bitmap is shown at once, while the full
					// decoded file is stored in the disk cache under headUrl so later loads of
					// that URL give the new photo.
					Bitmap bitmap = ImageUtil.compress(srcPath);
					bitmap = ImageUtil.toRoundCorner(bitmap);
					headImage.setImageBitmap(bitmap);
					headImage.setDrawingCacheEnabled(true);
					headImage.setImageBitmap(headImage.getDrawingCache());
					try {
						Bitmap bitmap1 = BitmapFactory.decodeFile(srcPath);
						ImageLoader.getInstance().getDiskCache().save(headUrl, bitmap1);
					} catch (IOException e) {
						e.printStackTrace();
					}
					isChangeHeadImage = true;
					// The local row and preference are updated before the upload starts, and the
					// upload result does not undo them.
					updateCurrentUser();
					uploadHeadToServer(srcPath);
				}
			}
			// 编辑信息后重新加载页面信息
			else if (requestCode == 3038) {
				// Reloads using the hasNet value found in initViews.
				initData();
				isChangeHeadImage = true;
			}
		}
	}

	/**
	 * Every row is set read-only. The phone and email views are hidden when empty, while the
	 * instant messaging view keeps its visibility. The name shows only when set contains userName
	 * and the user has a name.
	 */
	private void showView(Set<String> set) {
		for (ContactSomeOneItem item : listPhone) {
			item.setCanEdit(false);
		}
		for (ContactSomeOneItem item : listEmail) {
			item.setCanEdit(false);
		}
		for (ContactSomeOneItem item : listLiveMsg) {
			item.setCanEdit(false);
		}
		if (listPhone.size() > 0) {
			phoneListView.setVisibility(View.VISIBLE);
		} else {
			phoneListView.setVisibility(View.GONE);
		}
		if (listEmail.size() > 0) {
			emailListView.setVisibility(View.VISIBLE);
		} else {
			emailListView.setVisibility(View.GONE);
		}
		if (set.contains("userName") && user.getUserName() != null) {
			nameText.setVisibility(View.VISIBLE);
			nameText.setText(user.getUserName());
		} else {
			nameText.setVisibility(View.GONE);
		}
		adapterPhone.notifyDataSetChanged();
		adapterEmail.notifyDataSetChanged();
		adapterLiveMsg.notifyDataSetChanged();
	}

	/**
	 * Appends one row per element with the given type label, with no restrainMap check; an element
	 * missing id, value or name throws and is skipped. Permissions follow the shares rule, and
	 * elements without a shares key get no permission list.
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
	 * The server may send "email" in any case. It is normalised to "Email" so the restrainMap
	 * lookup and deleteHelper use the same key.
	 */
	void jSonObjectHelper(JSONObject obj, String type, List<ContactSomeOneItem> list) {
		ContactSomeOneItem item = new ContactSomeOneItem();
		try {
			String id;
			if (obj.getString("id").equalsIgnoreCase("email")) {
				id = "Email";
			} else {
				id = obj.getString("id");
			}
			// Fields not in restrainMap produce no row. Matched rows carry the map's update flags
			// and are inserted at index 0, so rows from normal end up in reverse order, ahead of
			// any rows appended from the phone and mail arrays.
			if (restrainMap.containsKey(id)) {
				item.setCanUpdateShare(restrainMap.get(id).isCanUpdateShare());
				item.setCanUpdateContent(restrainMap.get(id).isCanUpdateContent());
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
						AttributesItem item1 = new AttributesItem();
						item1.setId("p");
						permission.add(item1);
						item.setPermission(permission);
					}
				}
				list.add(0, item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the row with this id from listPhone and listEmail when the id is absent from the
	 * set. Matching relies on ContactSomeOneItem.equals.
	 */
	private void deleteHelper(Set<String> set, String id) {
		// List.remove drops only the first equal row from each list; an id present in the set
		// leaves both lists untouched.
		if (!set.contains(id)) {
			ContactSomeOneItem item = new ContactSomeOneItem();
			item.setId(id);
			listPhone.remove(item);
			listEmail.remove(item);
		}
	}

	// 获取需要限制的字段
	private void loadRestrainSet() {
		// The map of update flags is looked up for the current configuration type.
		restrainSet = SystemConfigUtil.getInstance(getApplicationContext()).getPropertyNamesByType();
		String type = SystemConfigUtil.getInstance(getApplicationContext()).getType();
		restrainMap = SystemConfigUtil.getInstance(getApplicationContext()).getPropertysCan(type);
	}

	// /////////////////////////TextWatcher//////////////////////////////////////////

	TextWatcher selfNotewatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			selfNoteChange = true;
		}
	};

	// ////////////////////////保存恢复状态/////////////////////////////////////////////

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only initDone is kept; the lists and key sets are rebuilt by onCreate.
		outState.putBoolean("initDone", initDone);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		initDone = savedInstanceState.getBoolean("initDone");
	}

	/**
	 * Does no background work and returns 1; its onPostExecute then runs on the UI thread and
	 * decides whether the self-introduction is cut to two lines.
	 */
	private class MyOpenTask extends AsyncTask<Integer, Integer, Integer> {
		private int[] location = new int[2];

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		public void start() {
			execute(0);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// More than two lines collapses the text and sets moreTag. Otherwise, a changed
			// introduction hides the button, a text that was long before stays collapsed, and a
			// short unchanged text hides the button.
			int linecount = selfIntroText.getLineCount();
			// Marks the collapsed state for detailMoreListener, even in the branches that hide the
			// button.
			showMoreflag = true;
			if (linecount > 2) {
				selfIntroText.setLines(2);
				selfIntroText.setEllipsize(TextUtils.TruncateAt.END);
				showMoreBt.setVisibility(View.VISIBLE);
				showMoreBt.setImageResource(R.drawable.slide_open_btn);
				moreTag = true;
			} else if (selfNoteChange) {
				showMoreBt.setVisibility(View.GONE);
			} else if (moreTag) {
				selfIntroText.setLines(2);
				selfIntroText.setEllipsize(TextUtils.TruncateAt.END);
				showMoreBt.setVisibility(View.VISIBLE);
				showMoreBt.setImageResource(R.drawable.slide_open_btn);
				moreTag = true;
			} else {
				showMoreBt.setVisibility(View.GONE);
			}
		}
	}

	/** 根据userId，通过department_user查找deptId，从而找到当前用户所属的部门 */
	private String queryDepartmentNamesForUid(long userId) {
		String deptNames = "";
		try {
			deptUserDao = getDBHelper().getDepartmentUserDao();
			deptDao = getDBHelper().getDeptDao();
			QueryBuilder<DepartmentUser, Long> builderDeptUser = deptUserDao.queryBuilder();
			// Each department_user row for the user gives a deptId, and departments that are not
			// found are skipped. Each name is followed by three spaces, so A and B give "A   B
			// ", which the caller trims to "A   B".
			List<DepartmentUser> list = builderDeptUser.where().eq("userId", userId).query();
			for (int i = 0; i < list.size(); i++) {
				DepartmentUser depUser = list.get(i);
				long deptId = depUser.getDeptId();
				Department department = deptDao.queryForId(deptId);
				if (department != null) {
					deptNames += department.getName() + "   ";
				}
			}
			return deptNames;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deptNames;
	}

	/** 退出并将修改结果返回 */
	private void exitActivity() {
		// The result is set only after a change; otherwise finish delivers whatever result was set
		// earlier, by default canceled.
		if (isChangeHeadImage) {
			Intent intent = new Intent();
			intent.putExtra("isChangeHeadImage", isChangeHeadImage);
			setResult(RESULT_OK, intent);
		}
		finish();
	}

}
