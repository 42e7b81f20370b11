/*
 * Reads and writes settings in private SharedPreferences files: two shared files for app-wide
 * values, and two per-user files whose names end with the userId taken from the login_user JSON in
 * the persistent app-wide file. Every call opens its file again by name, so switching user takes
 * effect on the next call with no extra step. Each save commits synchronously before it returns.
 */
package com.minonix.iportal.util;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的设置. 系统 (Sys) 设置全应用共用, 用户 (User) 设置按登录用户 (login_user 的 userId) 分开;
 * 两者又各分持久 (Persist) 与缓存 (Cache) 两份. 缺少时持久字符串为 "", 缓存字符串为 "0", 数值为 0.
 */
public class PreferenceUtil {

	/** 早期版本保存设置的文件 */
	public static String PREFERENCE_SUDY = "sudy_preference";

	private static final String PERSIST_SYS = "persist_sys";
	private static final String CACHE_SYS = "cache_sys";
	/**
	 * This is a prefix, not a full name: user() appends the userId, so userId 42 gives the file
	 * persist_user_42.
	 */
	private static final String PERSIST_USER = "persist_user_";
	private static final String CACHE_USER = "cache_user_";

	private static PreferenceUtil instance;

	private final Context ctx;

	private PreferenceUtil(Context ctx) {
		this.ctx = ctx;
	}

	public static synchronized PreferenceUtil getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// The instance is rebuilt when a different application context arrives, so it is never
		// left holding the context of an earlier Application.
		if (instance == null || instance.ctx != appContext) {
			instance = new PreferenceUtil(appContext);
		}
		return instance;
	}

	public static SharedPreferences getSharedPreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private SharedPreferences sys(String name) {
		return getSharedPreferences(ctx, name);
	}

	private SharedPreferences user(String prefix) {
		String userId = "";
		try {
			// If login_user is missing or is not a JSON object, the parse throws and userId stays
			// empty. The file name is then the bare prefix, so every logged-out caller shares that
			// one file.
			userId = new JSONObject(queryPersistSysString("login_user")).optString("userId");
		} catch (JSONException e) {
			// 未登录
		}
		return getSharedPreferences(ctx, prefix + userId);
	}

	public String queryPersistSysString(String key) {
		return sys(PERSIST_SYS).getString(key, "");
	}

	public long queryPersistSysLong(String key) {
		return sys(PERSIST_SYS).getLong(key, 0);
	}

	public void savePersistSys(String key, String value) {
		sys(PERSIST_SYS).edit().putString(key, value).commit();
	}

	public void savePersistSys(String key, boolean value) {
		sys(PERSIST_SYS).edit().putBoolean(key, value).commit();
	}

	public void savePersistSys(String key, long value) {
		sys(PERSIST_SYS).edit().putLong(key, value).commit();
	}

	public String queryCacheSysString(String key) {
		return sys(CACHE_SYS).getString(key, "0");
	}

	public void saveCacheSys(String key, String value) {
		sys(CACHE_SYS).edit().putString(key, value).commit();
	}

	public String queryPersistUserString(String key) {
		return user(PERSIST_USER).getString(key, "");
	}

	public void savePersistUser(String key, String value) {
		user(PERSIST_USER).edit().putString(key, value).commit();
	}

	public long queryCacheUserLong(String key) {
		return user(CACHE_USER).getLong(key, 0);
	}

	public void saveCacheUser(String key, long value) {
		user(CACHE_USER).edit().putLong(key, value).commit();
	}

	/** 清空当前用户的缓存设置 (退出登录时) */
	public void clearCacheUser() {
		user(CACHE_USER).edit().clear().commit();
	}
}
