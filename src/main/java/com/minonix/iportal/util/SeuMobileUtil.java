/*
 * Builds the logged-in User from the login_user JSON in the persistent app-wide settings and
 * caches it in a static field. It also offers helpers for the serial-number hash, attribute
 * visibility labels and opening the login screen. getCurrentUser and getLoginUserId both go
 * through loadUser, so they share the cached User. clearCurrentUser must follow any change to
 * login_user, or the old User keeps being returned.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.minonix.iportal.IPortalApplication;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.my.AttributesItem;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前登录用户（PersistSys 的 login_user）及登录相关的公用方法。
 */
public class SeuMobileUtil {
	public static final String Navigation_Rss_Column_Time = "Navigation_Rss_Column_Time";
	public static final String Rss_Main_Column_Time = "Rss_Main_Column_Time";
	private static final String USER_SERIAL_NO_MD5 = "userSerialNoMd5";
	/**
	 * This request code is passed to startActivityForResult, and the calling activity gets it back
	 * in onActivityResult.
	 */
	private static final int REQUEST_LOGIN = 3001;

	// 解析后的当前用户，clearCurrentUser() 之前一直沿用
	private static User currentUser;

	public static User getCurrentUser() {
		return loadUser(IPortalApplication.getInstance());
	}

	public static void clearCurrentUser() {
		currentUser = null;
	}

	/** 未登录时为 0 */
	public static long getLoginUserId(Context context) {
		User user = loadUser(context);
		return user == null ? 0 : user.getId();
	}

	private static User loadUser(Context context) {
		// A null parse result is not cached, so while no one is logged in every call reads and
		// parses the setting again.
		if (currentUser == null) {
			currentUser = parseUser(PreferenceUtil.getInstance(context).queryPersistSysString("login_user"));
		}
		return currentUser;
	}

	public static User parseUser(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			User user = new User();
			// userId is the only required field. A missing key throws JSONException and a
			// non-numeric value throws NumberFormatException; both make the method return null
			// rather than a partial User.
			user.setId(Long.parseLong(obj.getString("userId")));
			user.setUserName(obj.optString("username", null));
			user.setSex(obj.optString("sex", null));
			user.setMobilePhone(obj.optString("mobilePhone", null));
			user.setTelephone(obj.optString("telephone", null));
			user.setDormitoryTel(obj.optString("dormitory", null));
			user.setDormitoryAddr(obj.optString("dormitory", null));
			user.setField4(obj.optString("Field4", null));
			user.setEmail(obj.optString("email", null));
			// A flag counts as true only for the exact string "1"; a missing key or any other
			// value gives false.
			user.setHasPhoto("1".equals(obj.optString("hasPhoto")));
			user.setActivated("1".equals(obj.optString("isActivated")));
			user.setDevice(obj.optString("device", null));
			user.setUxid(obj.optString("uxid", null));
			return user;
		} catch (JSONException e) {
			return null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static String getUserSerialNoMd5(Context context) {
		return PreferenceUtil.getInstance(context).queryPersistSysString(USER_SERIAL_NO_MD5);
	}

	public static void setUserSerialNoMd5(Context context, String md5) {
		PreferenceUtil.getInstance(context).savePersistSys(USER_SERIAL_NO_MD5, md5);
	}

	/** 公开范围的名称：仅 "p" 不公开，仅 "a" 完全公开，其余半公开 */
	public static String getAttributePriviledge(List<AttributesItem> list) {
		if (list == null || list.isEmpty() || (list.size() == 1 && "p".equals(list.get(0).getId()))) {
			return "不公开";
		}
		if (list.size() == 1 && "a".equals(list.get(0).getId())) {
			return "完全公开";
		}
		// Any other list ends here, for example one holding both "a" and "p", or one with a single
		// id other than "a" or "p".
		return "半公开";
	}

	public static void startLoginActivityForResult(Activity activity) {
		activity.startActivityForResult(new Intent(activity, LoginActivity.class), REQUEST_LOGIN);
	}

	/** 打开登录页，登录后进入主页 */
	public static void toLoginMain(Activity activity) {
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra("toClass", MainActivity.class.getName());
		activity.startActivity(intent);
	}
}
