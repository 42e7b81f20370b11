/*
 * Parses the systemConfig setting on every getInstance call and falls back to an empty object when
 * it is missing or invalid. All lookups are then answered from that parsed copy.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.minonix.iportal.my.CanUpdateTool;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读取登录时保存的系统配置（PersistSys 的 systemConfig）：用户类型，以及各类型可见的属性及其修改权限。
 */
public class SystemConfigUtil {
	private JSONObject config;

	private SystemConfigUtil(Context context) {
		String json = PreferenceUtil.getInstance(context).queryPersistSysString("systemConfig");
		try {
			config = new JSONObject(json);
		} catch (JSONException e) {
			config = new JSONObject();
		}
	}

	public static SystemConfigUtil getInstance(Context context) {
		// Each call returns a new object, so each caller sees the setting as it was saved at that
		// moment.
		return new SystemConfigUtil(context);
	}

	public String getType() {
		return config.optString("userType");
	}

	/** 当前用户类型可见的属性 */
	public Set<String> getPropertyNamesByType() {
		return getPropertysCan(getType()).keySet();
	}

	/**
	 * Reads properties[type] as an array of objects with name, canUpdateContent, canUpdateShare
	 * and tip. With no such array the map is empty, and if a name repeats, the last entry wins.
	 */
	public Map<String, CanUpdateTool> getPropertysCan(String type) {
		Map<String, CanUpdateTool> map = new HashMap<String, CanUpdateTool>();
		JSONObject properties = config.optJSONObject("properties");
		JSONArray list = properties == null ? null : properties.optJSONArray(type);
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject p = list.optJSONObject(i);
			map.put(p.optString("name"), new CanUpdateTool(p.optBoolean("canUpdateContent"),
					p.optBoolean("canUpdateShare"), p.optString("tip")));
		}
		return map;
	}
}
