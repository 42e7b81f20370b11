/*
 * Runs a phone-number plus verification-code login screen. The code field is stored in the views
 * and fields named password. Tapping the get-code view starts a 60-second countdown, driven by
 * handler, count and the getCode runnable, and asks the server for a code, which is written into
 * the code field. Login goes through LoginService. A failed login is explained from the 401
 * response headers. A successful login fetches the current user, stores it in preferences, starts
 * XMPP and follow-up requests, and then opens a target activity, gesture-lock registration,
 * default-app install or MainActivity. Which one depends on the launch extras read in onCreate.
 */
package com.minonix.iportal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.DefaultAppInstallActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.PersistentService;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.text.MessageFormat;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity{
	/**
	 * Created or reused on each login request. It is dismissed on failure, when the request
	 * finishes (unless the activity is finishing), or when the back key is pressed on it.
	 */
	private ProgressDialog progressDialog = null;
	private EditText userNameView = null;
	private EditText passwordView = null;
	private TextView getCodeView = null;
	private TextView loginBtn = null;
	/**
	 * Activity opened after a successful login. It stays null when the "toClass" extra is absent
	 * or names a class that cannot be loaded; in that case routing falls back to the
	 * default-install or MainActivity branches.
	 */
	private Class<?> toClazz = null;
	/**
	 * Set when the login was started from the gesture lock. It makes back navigation return to
	 * MainActivity and enables the offer to re-register the gesture password.
	 */
	private boolean isGestureLock = false;
	private boolean fromOffline = false;
	/**
	 * Filled from the stored login user after the user fetch succeeds. While it is still 0 after a
	 * fetch, the response headers are logged for diagnosis.
	 */
	private long userId = 0;
	private String userName,password;
	/**
	 * Id of the user logged in before this screen opened. A match with the new userId, together
	 * with isGestureLock, shows the re-register gesture dialog.
	 */
	private long logBeforeUserId = 0;

	/**
	 * Reads the routing extras before building views. Both input fields share one TextWatcher, so
	 * the button background tracks the two fields together.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String className = bundle.getString("toClass");
			if (className != null) {
				try {
					// A ClassNotFoundException is only printed, which leaves toClazz null and
					// routes the user as if no target had been given.
					toClazz = Class.forName(className);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		isGestureLock = intent.getBooleanExtra("isGestureLock", false);
		fromOffline = intent.getBooleanExtra("fromOffline", false);//从离线到登录
		logBeforeUserId = intent.getLongExtra("logBeforeUserId", 0);
		
		initActionBar();

		userNameView = (EditText) findViewById(R.id.username_login);
		passwordView = (EditText) findViewById(R.id.password_login);
		userNameView.addTextChangedListener(tw);
		passwordView.addTextChangedListener(tw);
		
		getCodeView = (TextView) findViewById(R.id.login_code_get);
		getCodeView.setOnClickListener(getCodeListener);
		
		loginBtn = (TextView) findViewById(R.id.btn_login);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			} 
		});
	}

	/**
	 * Reads and trims both fields on every call. The same method is reused after
	 * EditLoginInfoActivity reports success, so it sends whatever the fields hold at that moment.
	 * An empty value in either field shows a toast and sends nothing.
	 */
	private void doLogin() {		
		userName = userNameView.getText().toString().trim();
		password = passwordView.getText().toString().trim();

		if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
			Toast.makeText(getApplicationContext(), "请输入正确的手机号或验证码", Toast.LENGTH_SHORT).show();
			return;
		}

		loginRequest(userName, password);
	}
	
	/**
	 * Posts the countdown ticks. exitActivity sets it to null so that a running countdown stops
	 * reposting itself.
	 */
	private Handler handler = new Handler();
	/**
	 * Seconds left in the code countdown. Zero means no countdown is running and a new code may be
	 * requested.
	 */
	int count = 0;
	/**
	 * Posts the trimmed username with code=1 to the login URL. When result is "1", the returned
	 * code is written into the code field, ready for login. Other results are ignored without a
	 * message, and JSON errors are only logged.
	 */
	private void getCode() {
		final String userName = userNameView.getText().toString().trim();
		RequestParams params = new RequestParams();
		params.put("username", userName);
		params.put("code", "1");
		SeuHttpClient.getClient().post(Urls.MI_Login_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				try {
					if (response != null) {
						String result = response.getString("result");

						if (result.equals("1")) {
							String code = response.getString("code");
							passwordView.setText(code);
						} 
					}
				} catch (JSONException e) {
					SeuLogUtil.error(TAG, "解析json数据失败",e);
				}
				super.onSuccess(statusCode, headers, response);
			}
			
		});
		
	}
	
	/**
	 * Ticks once per second: it decrements count and reposts itself until count reaches 0, then
	 * restores the "重新获取" label. Reposting stops when handler is set to null on exit, and its
	 * pending tick is removed on successful login.
	 */
	Runnable getCode = new Runnable() {
		
		@Override
		public void run() {
			Log.e("getCode", "getCode"+count);
			// Worked example: a tap sets count to 60, and the first tick after 200 ms shows 59.
			// Each later tick, one second apart, lowers it by one. The 60th tick reaches 0 and
			// restores the label, so a new request is possible after about 59.2 seconds.
			count--;
			if (count == 0) {
				getCodeView.setText("重新获取");
				getCodeView.setBackgroundResource(R.drawable.corner_view_login_getcode_normal);
			}else{
				getCodeView.setText("获取验证码("+count+")");
				getCodeView.setBackgroundResource(R.drawable.corner_view_login_gray);
				if (handler != null) {
					handler.postDelayed(this, 1000);
				}
			}
		}
	};
	
	/**
	 * Sets count to 60 before posting the first tick, so repeated taps during the countdown only
	 * log and send no request. The posted getCode is the Runnable field; getCode() is the request
	 * method of the same name.
	 */
	View.OnClickListener getCodeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (count == 0) {
				Log.e("getCodeListener", "验证码正在发出");
				count = 60;
				handler.postDelayed(getCode, 200);
				getCode();
			}else {
				Log.e("getCodeListener", "不能频繁发送验证码");
			}
		}
	};

	// 日志中隐藏Cookie等会话信息
	private static String headersForLog(Header[] headers) {
		if (headers == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < headers.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			String name = headers[i].getName();
			if ("Set-Cookie".equalsIgnoreCase(name) || "Cookie".equalsIgnoreCase(name)
					|| "Authorization".equalsIgnoreCase(name)) {
				sb.append(name).append(": ***");
			} else {
				sb.append(headers[i]);
			}
		}
		return sb.append("]").toString();
	}
	
	/**
	 * The dialog is shown before the request is sent, and every outcome of the request dismisses
	 * it. Failures are sorted first by the loginErrCode header on a 401 and then by status code.
	 * Success only continues on status 200.
	 */
	private void loginRequest(final String userName, final String password) {
		progressDialog = CommonProgressDialog.createLoginProgressDialog(this, progressDialog);
		progressDialog.setOnKeyListener(onKeyListener);
		LoginService.getInstance().doLogin(userName, password, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				progressDialog.dismiss();
				SeuLogUtil.error("doLogin", error + ":" + headersForLog(headers));				
				if (statusCode == 401) {
					String loginErrCode = "";
					String actionUrl = "";
					// A null header array becomes an empty one, so the loop is skipped and both
					// codes stay "". A 401 with no known code then falls through to the generic
					// toasts below.
					headers = headers != null ? headers : new Header[0];
					for (Header header : headers) {
						if ("loginErrCode".equals(header.getName())) {
							loginErrCode = header.getValue();
						} else if ("actionUrl".equals(header.getName())) {
							actionUrl = header.getValue();
						}
					}
					// 手机号或验证码错误
					if ("20001".equals(loginErrCode)) {
						Toast.makeText(getApplicationContext(), "手机号或验证码错误，请重新输入", Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// 首次登录
					if ("20003".equals(loginErrCode)) {
						// A first login that comes with an actionUrl opens the info-editing page
						// under request code 5002. onActivityResult then retries the login or
						// clears the code field.
						if (actionUrl != null && actionUrl.length() > 0) {
							Intent intent = new Intent(LoginActivity.this, EditLoginInfoActivity.class);
							intent.putExtra("editUrl", actionUrl);
							intent.putExtra("title", "修改信息");
							startActivityForResult(intent, 5002);
						} else {
							final AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).create();
							dialog.setTitle("登录提示");
							dialog.setMessage(getResources().getString(R.string.first_login_error));
							dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											dialog.dismiss();
										}
									});
							dialog.show();
						}
						return;
					}
					// 该学号/工号已不是在校师生
					if ("20004".equals(loginErrCode)) {
						Toast.makeText(getApplicationContext(), "该学号/工号已不是在校师生了", Toast.LENGTH_SHORT).show();
						return;
					}
					// 账号被禁用
					if ("20005".equals(loginErrCode)) {
						Toast.makeText(getApplicationContext(), "此账号已禁用", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// Status 0 means no connection and -10 is reported as a push registration failure.
				// Any other status, including a 401 with an unrecognised code, gets the generic
				// server message.
				if (statusCode == 0) {
					Toast.makeText(getApplicationContext(), "无法连接到服务器,请重试", Toast.LENGTH_SHORT).show();
				} else if (statusCode == -10) {
					Toast.makeText(getApplicationContext(), "注册push服务失败,请稍后重试", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "服务器响应异常，登录失败", Toast.LENGTH_SHORT).show();
				}
				return;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200) {
					// After a forced logout, six cached tables are cleared before the new user is
					// fetched. An SQLException on one table skips the tables after it but does not
					// stop the login.
					if (MainActivity.isKick) {
						// 被踢下线后重新登录，清除数据库
						try {
							TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(),
									Department.class);
							TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(),
									DepartmentUser.class);
							TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(),
									User.class);
							TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(),
									NavigationRss.class);
							TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(),
									Friend.class);
							TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(),
									Group.class);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						MainActivity.isKick = false;
					}
					getLoginedUserFromNet(headers);
				}
				return;
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Skipped while finishing, because a successful route calls finish() on this
				// activity.
				if (!isFinishing()) {
					progressDialog.dismiss();
				}
			}
		});

	}

	/**
	 * Back only dismisses the progress dialog; the login request keeps running. Returning false
	 * leaves the key event unconsumed.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				progressDialog.dismiss();
			}
			return false;
		}
	};

	private TextWatcher tw = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String userNameStr = userNameView.getText().toString();
			String passwordStr = passwordView.getText().toString();
			// Only sets the background, from the untrimmed lengths. doLogin still runs its own
			// trimmed check, so a button shown as active can still be refused.
			if (userNameStr.length() > 0 && passwordStr.length() > 0) {
				loginBtn.setBackgroundResource(R.drawable.login_bg);
			} else {
				loginBtn.setBackgroundResource(R.drawable.corner_view_login_gray);
			}
		}
	};

	@Override
	public void onBackPressed() {
		exitActivity();
	}
	
	/**
	 * Handles only request 5002 from EditLoginInfoActivity. "success" logs in again with the
	 * current field values, and "reLogin" clears the code field.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 5002) {
			String result = data.getStringExtra("webViewResult");
			if (result != null) {
				if (result.equals("success")) {
					doLogin();
				} else if (result.equals("reLogin")) {
					passwordView.setText("");
					Toast.makeText(getApplicationContext(), "用户信息变更，请重新登录。", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);		
		builder.centerViewOptions(R.drawable.app_bg, null);//中心内容		
		builder.centerTextViewOptions("登录", 0);		
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		 
		SeuActionBarView barView = new SeuActionBarView(this, null);
		barView.init(builder);
				
		CommonActionBar.getInstance().setActionBar(this, barView,getResources().getDrawable(R.drawable.actionbar_bg_my));
	}

	/**
	 * When Urls.NO_ANONYMOUS is 0, back stops PersistentService, finishes, clears the cache and
	 * ends the process. Otherwise it returns to MainActivity when opened from the gesture lock or
	 * offline mode, with showType 2 for offline, and then finishes.
	 */
	private void exitActivity() {
		if (Urls.NO_ANONYMOUS == 0) {
			stopService(new Intent(this, PersistentService.class));
			finish();
			clearCache();
			System.exit(0);
		} else {
			if (isGestureLock || fromOffline) {
				if(fromOffline) {
					MainActivity.showType = 2;
				}
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
			}
			handler = null;
			finish();
		}
	}

	/**
	 * CookieSyncManager.createInstance must run before its getInstance call, or that call fails.
	 * The cookies are set for the given URL and then synced.
	 */
	public void synCookies(Context context, String url, String cookies) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, cookies);
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * Fetches the logged-in user with empty parameters; loginHeaders is used only in log messages.
	 * The success path stores the user and resets caches, starts XMPP and three background
	 * requests, and then routes. Each early return skips routing, and the activity stays on
	 * screen.
	 */
	private void getLoginedUserFromNet(final Header[] loginHeaders) {
		RequestParams params = new RequestParams();
		SeuHttpClient.getClient().post(Urls.Get_Logined_User_URL, params,
				new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					if (response != null) {
						String result = response.getString("result");
						if (result.equals("1")) {
							JSONObject obj = response.getJSONObject("data");
							String userJson = obj.toString();
							final User user = SeuMobileUtil.parseUser(userJson);
							if(user == null){
								return;
							}
							if(user.getDevice() == null || user.getDevice().isEmpty()){
								SeuLogUtil.error("loginuserError", MessageFormat.format("login header[{0}] \n get user [{1}], userjson[{2}]", headersForLog(loginHeaders), headersForLog(headers), userJson));
								Toast.makeText(LoginActivity.this, "获取不到用户的设备号", Toast.LENGTH_SHORT).show();
								return;
							}
							String device = SeuMobileUtil.getUserSerialNoMd5(getApplicationContext());
							// Adopts the server's device value only when no serial MD5 is stored
							// locally. saveUserMobile, called later, then sends that value.
							if(device.length() == 0){
								SeuMobileUtil.setUserSerialNoMd5(getApplicationContext(), user.getDevice());
							}
							
							// The cached current user is cleared before the new JSON is saved, so
							// the getLoginUserId call below is made after both steps.
							SeuMobileUtil.clearCurrentUser();
							
							PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("login_user", userJson);
							PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEED_REFRESH_INDEX", true);
							
							// 启动xmppServer并注册XMPP服务
							XMPPManager.getInstance().start();
							
							// 设置导航Rss_navigation_column_time = 0
							PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Navigation_Rss_Column_Time, 0L);
							userId = SeuMobileUtil.getLoginUserId(LoginActivity.this);
							
							// 获取消息的语音配置
							getMsgVoiceConfig();
							// 保存用户手机设备绑定关系
							saveUserMobile();
							// 初始化联系人
							ContactUtilNew.initContactFromNet(LoginActivity.this, false);
							// 清除首页缓存
							PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Rss_Main_Column_Time, 0L);
							try {
								TableUtils.clearTable(DBHelper.getInstance(
										getApplicationContext())
										.getConnectionSource(), NavigationRss.class);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							//如果发现上一次登录非当前用户，清空最新的应用的信息
							long lastLoginUserId = PreferenceUtil.getInstance(getApplicationContext())
					        .queryPersistSysLong("Last_Login_User_Id");
							// Last_Login_User_Id is only read here. When it differs from the new
							// user, the new-apps names, time and ids are reset so that another
							// user's badge data is not shown.
							if(lastLoginUserId != userId) {
								 PreferenceUtil.getInstance(getApplicationContext())
								.savePersistSys("NEW_APPS_NAMES", "");
								 PreferenceUtil.getInstance(getApplicationContext())
									.savePersistSys("NEW_APPS_TIME", (long)0);
								 PreferenceUtil.getInstance(getApplicationContext())
									.savePersistSys("NEW_APPS_IDS", "");
							}
							
							// true表示用户登录状态
							MainActivity.isLogin = true;
							if (toClazz != null) {
								// The re-register offer appears only for a gesture-lock login by
								// the same user as before. Any other case goes straight to
								// toClazz.
								if (isGestureLock && logBeforeUserId == userId) {
									final AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this)
											.create();
									dialog.setTitle("设置手势密码");
									dialog.setMessage("旧的手势密码已被清除，是否重新设置？");
									dialog.setButton(DialogInterface.BUTTON_POSITIVE, "重新设置",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface arg0, int arg1) {
													Intent intent = new Intent(LoginActivity.this,
															LockRegisterActivity.class);
													intent.putExtra("isGestureLock", isGestureLock);
													// The activity finishes right after the launch, so
													// result 3044 is never handled by this screen.
													startActivityForResult(intent, 3044);
													// 登录成功后，重新注册了手势密码,关闭登陆页面
													finish();
												}
											});
									dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													Intent intent = new Intent(LoginActivity.this, toClazz);
													startActivity(intent);
													setResult(RESULT_OK);
													finish();
												}
											});
									dialog.show();
								} else {
									Intent intent = new Intent(LoginActivity.this, toClazz);
									startActivity(intent);
									setResult(RESULT_OK);
									finish();
								}
							} else {
								// 检测默认安装
								String stringValue = PreferenceUtil.getInstance(
										getApplicationContext()).queryPersistSysString(
										"Get_Default_App_URL");
								// A missing, "0" or empty Get_Default_App_URL preference sends the
								// user to the default app installer.
								if (stringValue == null || stringValue.equals("0") || stringValue.equals("")) {
									Intent intent = new Intent(LoginActivity.this,
											DefaultAppInstallActivity.class);
									startActivity(intent);
									setResult(RESULT_OK);
									finish();
								} else {
									// An offline-origin login opens MainActivity with showType 2
									// and sets no result. Otherwise the caller only receives
									// RESULT_OK.
									if(fromOffline) {
										Intent intent = new Intent(getApplicationContext(), MainActivity.class);
										MainActivity.showType = 2;
										startActivity(intent);
										finish();
									}else {
										setResult(RESULT_OK);
										finish();
									}
								}
							}
							// Stops the verification countdown once login has completed; the page may stay
							// open (the gesture dialog can be cancelled), so the handler is kept.
							handler.removeCallbacks(getCode);
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
					}
				} catch (JSONException e) {
					SeuLogUtil.error(TAG, "解析json数据失败",e);
				}
				// userId keeps its value from earlier attempts, so headers are logged only while
				// no attempt has set it. That covers a non-"1" result, a null user, a missing
				// device or a JSON error on the first try.
				if (userId == 0) {
					SeuLogUtil.error("Login", MessageFormat.format("login header[{0}] \n get user [{1}]", headersForLog(loginHeaders), headersForLog(headers)));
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
	 * Requires a logged-in session. On result "1", data.voiceWarn is stored per user as
	 * msgVoiceConfig. A JSON error is logged under the application context's class name, with no
	 * exception attached.
	 */
	private void getMsgVoiceConfig() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GetEmailWarn_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						String result = "";
						try {
							if (response != null) {
								result = response.getString("result");
								if (result.equals("1")) {
									JSONObject data = response.getJSONObject("data");
									String msgVoiceConfig = data.getString("voiceWarn");
									PreferenceUtil
											.getInstance(
													getApplicationContext())
											.savePersistUser("msgVoiceConfig",
													msgVoiceConfig);
								}
							}
						} catch (JSONException e) {
							SeuLogUtil.error(
									LoginActivity.this.getApplicationContext()
											.getClass().getName(), "解析json数据失败");
						}
						super.onSuccess(statusCode, headers, response);
					}
				});
	}

	/**
	 * Sends the stored login user id together with the serial MD5, which may have just been taken
	 * from the server's device value. The response is passed to the base handler without further
	 * use.
	 */
	private void saveUserMobile() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		params.put("userId", SeuMobileUtil.getLoginUserId(getApplicationContext()));
		params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(getApplicationContext()));
		SeuHttpClient.getClient().post(Urls.Save_User_Mobile_URL, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
					}
				});
	}
	
	@Override
	public void finish() {
		// Every finish sends this broadcast, including back-press exits, successful routes and the
		// path just before System.exit.
		Intent intent = new Intent("com.minonix.iportal.LoginCast");
        sendBroadcast(intent);
		super.finish();
	}
}
