/*
 * Shows the message settings screen, where four switches control message receiving scope, email
 * reminders, offline notices and sound, each tied to a server setting. onCreate reads the stored
 * config id list, the receiving scope and the logged-in user from preferences, decides which rows
 * to show, and wires the switch listeners. It then starts two requests that load the current
 * server values into the switches. Two flags, isMsgFirstChange and isInEmailRequest, stop those
 * loaded values from being posted straight back. After that, each user toggle posts the new value,
 * and when the server replies with result "1" the value is saved to local preferences.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuActionBarView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 系统消息设置
 * 
 *
 */
public class MsgSettingManagerActivity extends BaseActivity {
	/**
	 * The switches are fields because both the load callbacks and the change listeners read and
	 * set them after onCreate returns.
	 */
	private ToggleButton receMsgBtn, receEmailBtn, msgExitBtn, msgVoiceBtn ;
	
	
	/**
	 * These values are sent to the server as the strings "1" and "0". For the message switch,
	 * which of them a checked state maps to depends on receScope.
	 */
	private final int TYPE_ON= 1;
	private final int TYPE_OFF= 0;
	
	/**
	 * This is read from the receScope preference. It picks the label text and also inverts how the
	 * message switch maps to the server value.
	 */
	private int receScope = 0;// 0:接收陌生人消息 1:接收好友消息
	/**
	 * This is taken from the stored login_user JSON and sent by getReceiveMessageConfig. It stays
	 * 0 when no user is stored, or when parsing throws before it is set.
	 */
	private long userId = 0;
	/**
	 * The load callback sets this just before it turns the message switch on. The listener that
	 * fires for that change clears it and skips posting the value it has just received.
	 */
	private boolean isMsgFirstChange = false;
	
	private View.OnClickListener backListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	//初始化标记
	private boolean isInEmailRequest = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_msgsetting_manage);
		initActionBar();
		//获取消息配置
		String ids = PreferenceUtil.getInstance(this).queryPersistSysString("snsConfig");
		
		String receScopeStr = PreferenceUtil.getInstance(this).queryPersistSysString("receScope");
		// A missing or empty scope falls back to "0". Any other stored value must be a decimal
		// integer, or parseInt throws.
		if(receScopeStr==null || receScopeStr.equals("")) {
			receScopeStr = "0";
		}
		receScope = Integer.parseInt(receScopeStr);
		
		//初始化控件
		LinearLayout receMsgLayout = (LinearLayout) findViewById(R.id.rece_msg_layout);
		TextView receMsgTv = (TextView) findViewById(R.id.setting_msg);
		receMsgBtn = (ToggleButton) findViewById(R.id.slipBtn_msg);
		LinearLayout receEmailLayout = (LinearLayout) findViewById(R.id.rece_email_layout);
		receEmailBtn = (ToggleButton) findViewById(R.id.slipBtn_email);
		LinearLayout msgExitLayout = (LinearLayout) findViewById(R.id.msg_exit_layout);
		msgExitBtn = (ToggleButton) findViewById(R.id.msg_exit_slipBtn);
		LinearLayout msgVoiceLayout = (LinearLayout) findViewById(R.id.msg_voice_layout);
		msgVoiceBtn = (ToggleButton) findViewById(R.id.msg_voice_slipBtn);
		
		if(Urls.NeedMsg == 0) {
			receMsgLayout.setVisibility(View.GONE);
		}else {
			receMsgLayout.setVisibility(View.VISIBLE);
		}
		//根据配置决定各设置项是否显示
		if(ids.indexOf(",1,") != - 1 ) {
			receMsgLayout.setVisibility(View.VISIBLE);
		}else {
			receMsgLayout.setVisibility(View.GONE);
		}
		
		receMsgLayout.setVisibility(View.GONE);
		if(ids.indexOf(",2,") != - 1 ) {
			receEmailLayout.setVisibility(View.VISIBLE);
		}else {
			receEmailLayout.setVisibility(View.GONE);
		}
		
		if(ids.indexOf(",3,") != - 1 ) {
			msgVoiceLayout.setVisibility(View.VISIBLE);
		}else {
			msgVoiceLayout.setVisibility(View.GONE);
		}
		
		if(ids.indexOf(",4,") != - 1 ) {
			msgExitLayout.setVisibility(View.VISIBLE);
		}else {
			msgExitLayout.setVisibility(View.GONE);
		}
		
		// The label matches the inverted mapping: with scope 1 the switch means friends only,
		// otherwise it means accepting strangers.
		if(receScope == 1) {
			receMsgTv.setText("仅接收好友消息");
		} else{
			receMsgTv.setText("接收陌生人消息");
		}
		
		//设置滑块按钮监听事件
		receMsgBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// type is recomputed on each change. With receScope 1 a checked switch sends 1. With
			// scope 0 a checked switch sends 0, so switching it off sends 1.
			int type;	
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Calling setChecked with the state the button already has does not notify
				// listeners again, so this call does not recurse.
				receMsgBtn.setChecked(isChecked);
				if(receScope == 1) {
					if(isChecked)type = TYPE_ON;
					else type = TYPE_OFF;
				}else{
					if(isChecked)type = TYPE_OFF;
					else type = TYPE_ON;
				}
				//按服务端配置初始化时触发的变化不提交
				if(isMsgFirstChange) {
					isMsgFirstChange = false;
				}else {
					//保存信息接收配置
					receiveMessageConfig(type);
				}
			}
		});
		
		// This listener posts only once isInEmailRequest is false. The setChecked calls made by
		// getMsgEmailConfig happen while the flag is still true, so they are not sent back.
		receEmailBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			int type;
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				receEmailBtn.setChecked(isChecked);	
				if(isChecked)type = TYPE_ON;
				else type = TYPE_OFF;
				//保存邮件配置
				if(!isInEmailRequest)
				setReceiveEmailConfig(type);
				
			}
		});
		// The offline switch uses the same guard and the same checked-to-1 mapping as the email
		// switch.
		msgExitBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			int type;
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				msgExitBtn.setChecked(isChecked);	
				if(isChecked)type = TYPE_ON;
				else type = TYPE_OFF;
				//保存离线消息配置
				if(!isInEmailRequest)
				setMsgExitConfig(type);
			}
		});
		
		// The sound switch uses the same guard and the same mapping, and saves through
		// setMsgVoiceConfig.
		msgVoiceBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			int type;
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				msgVoiceBtn.setChecked(isChecked);	
				if(isChecked)type = TYPE_ON;
				else type = TYPE_OFF;
				//保存声音配置
				if(!isInEmailRequest)
				setMsgVoiceConfig(type);
			}
		});
		
		// The user JSON is parsed before the requests start, so userId is already set when
		// getReceiveMessageConfig sends it. The length check skips empty values.
		String userJson = PreferenceUtil.getInstance(this).queryPersistSysString("login_user");
		if(userJson != null && userJson.length() > 1){
			try {
				JSONObject obj = new JSONObject(userJson);
			
				userId = Long.parseLong(obj.getString("userId"));
				Long.parseLong(!obj.isNull("receiveConfig") && obj.get("receiveConfig").toString().length()>0?obj.get("receiveConfig").toString():"0");
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Both requests run asynchronously. Their callbacks update the switches after onCreate
		// returns, and either one may finish first.
		getMsgEmailConfig();
		//初始化接收信息
		getReceiveMessageConfig();
	}
	/**
	 * 初始化标题栏
	 */
	private void initActionBar() {
		//安装actionbar工具
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		// The back button finishes the activity through backListener. The same background drawable
		// is given both to the builder and to CommonActionBar.
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0,null);
		builder.centerTextViewOptions("消息设置", 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView barView = new SeuActionBarView(this,null);
		barView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, barView,getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
	
	/**
	 * 接收消息设置
	 */
	public void receiveMessageConfig(final int type){
		// type is the already-mapped server value from the message listener, not the raw checked
		// state.
		RequestParams params = new RequestParams();
		params.add("receiveConfig", String.valueOf(type));
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Receive_Message_Config, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A null response or a result other than "1" leaves local storage unchanged. On
				// success, receiveConfig in the cached login_user JSON is replaced with type and
				// written back, after SeuMobileUtil.clearCurrentUser is called.
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							//保存到持久化
							String userJson = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysString("login_user");
							if(userJson != null && userJson.length() > 1){
								try {
									JSONObject obj = new JSONObject(userJson);
								    obj.put("receiveConfig", type);
								    SeuMobileUtil.clearCurrentUser();
									PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("login_user", obj.toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}else{
							// A server refusal is only logged. The switch keeps the state the user
							// gave it.
							String info = response.getString("reason");
							SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(getApplicationContext().getClass().getName(), "解析json数据失败");
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
	
	/**
	 * 获取当前接收信息设置
	 */
	private void getReceiveMessageConfig(){
		RequestParams params = new RequestParams();
		// This request is sent without login and identifies the user only by userId.
		params.put("userId", userId);
		params.setNeedLogin(false);
		SeuHttpClient.getClient().post(Urls.Get_Receive_Message_Config, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							JSONObject obj = response.getJSONObject("data");
							String _receiveConfig = obj.getString("receiveConfig");
							// A server "1" shows as checked only when receScope is 1. With scope 0
							// the switch is checked for "0", matching the listener's inverted
							// mapping. Any other value leaves the switch unchanged.
							if(receScope == 1) {
								if(_receiveConfig == null || _receiveConfig.equals("0")) {
									receMsgBtn.setChecked(false);
								}else if(_receiveConfig.equals("1")){
									// The flag is raised only on the paths that turn the switch
									// on, right before setChecked triggers the listener.
									isMsgFirstChange = true;
									receMsgBtn.setChecked(true);
								}
							}else {
								if(_receiveConfig == null || _receiveConfig.equals("0")) {
									isMsgFirstChange = true;
									receMsgBtn.setChecked(true);
								}else if(_receiveConfig.equals("1")){
									receMsgBtn.setChecked(false);
								}
							}
						} else{
							String info = response.getString("reason");
							SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(getApplicationContext().getClass().getName(), "解析json数据失败");
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	
	}
	
	/**
	 * 获取信息提醒设置信息
	 */
	private void getMsgEmailConfig(){
		// One request returns all three reminder values. Each value is cached under the same
		// per-user key its save method writes, then applied to its switch, where anything other
		// than "1" means off.
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GetEmailWarn_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// Clearing the flag on failure lets later user toggles post, even though no server
				// values were loaded.
				isInEmailRequest=false;
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null) {
						if (response.getString("result").equals("1")) {
							JSONObject obj = response.getJSONObject("data");
							String emailWarn = obj.getString("emailWarn");
							
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("receiveEmailConfig", emailWarn);
							if(emailWarn != null && emailWarn.equals("1")) {
								receEmailBtn.setChecked(true);
							}else {
								receEmailBtn.setChecked(false);
							}
							String noticeWarn = obj.getString("noticeWarn");
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("exitIsReceiveMsg", noticeWarn);
							if(noticeWarn != null && noticeWarn.equals("1")) {
								msgExitBtn.setChecked(true);
							}else {
								msgExitBtn.setChecked(false);
							}
							String voiceWarn = obj.getString("voiceWarn");
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("msgVoiceConfig", voiceWarn);
							if(voiceWarn != null && voiceWarn.equals("1")) {
								msgVoiceBtn.setChecked(true);
							}else {
								msgVoiceBtn.setChecked(false);
							}
							
						}
						
					}
				} catch (JSONException e) {
					SeuLogUtil.error(getApplicationContext().getClass().getName(), "解析json数据失败");
				}
				// The flag is cleared only after the switches are set, including when result is
				// not "1" or parsing failed. This keeps the listener calls above from posting.
				isInEmailRequest=false;
				super.onSuccess(statusCode, headers, response);
			}
		});
	
	}
	/**
	 * 设置邮件提醒
	 */
	private void setReceiveEmailConfig(final int type){
		// The three save methods share SaveEmailWarn_URL and differ in act, which names the field
		// being set. type is 1 for on and 0 for off.
		RequestParams params = new RequestParams();
		params.add("type", String.valueOf(type));
		params.add("act", "emailWarn");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.SaveEmailWarn_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						// On result "1" the value is cached under receiveEmailConfig, the same key
						// getMsgEmailConfig writes. Failures are logged without any message to the
						// user.
						if (response.getString("result").equals("1")) {
							//保存到持久化
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("receiveEmailConfig", String.valueOf(type));
						} else{
							String info = response.getString("reason");
							SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(getApplicationContext().getClass().getName(), "解析json数据失败");
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
	
	/**
	 * This sends the same request as setReceiveEmailConfig with act noticeWarn. Unlike the email
	 * save, a network failure shows a toast, and a successful save is cached under
	 * exitIsReceiveMsg.
	 */
	private void setMsgExitConfig(final int type){
		RequestParams params = new RequestParams();
		params.add("type", String.valueOf(type));
		params.add("act", "noticeWarn");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.SaveEmailWarn_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject errorResponse) {
				Toast.makeText(getApplicationContext(), getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							//保存到持久化
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("exitIsReceiveMsg", String.valueOf(type));
						} else{
							String info = response.getString("reason");
							SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
						}
					} catch (JSONException e) {
						SeuLogUtil.error(getApplicationContext().getClass().getName(), "解析json数据失败");
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
	
	/**
	 * This saves the sound setting with act voiceWarn under msgVoiceConfig. It shows toasts for
	 * network failure, for the server's reason, and for JSON parse errors.
	 */
	private void setMsgVoiceConfig(final int type){
		RequestParams params = new RequestParams();
		params.add("type", String.valueOf(type));
		params.add("act", "voiceWarn");
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.SaveEmailWarn_URL, params, new SudyJsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject errorResponse) {
				Toast.makeText(getApplicationContext(), getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if (response.getString("result").equals("1")) {
							//保存到持久化
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("msgVoiceConfig", String.valueOf(type));
						} else{
							String info = response.getString("reason");
							Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
							SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
						}
					} catch (JSONException e) {
						String info = "解析json数据失败";
						Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
						SeuLogUtil.error(getApplicationContext().getClass().getName(), info);
					}
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}
	
	
}
