/*
 * Holds app-wide constants: the message page size and the key of a cached refresh time.
 */
package com.minonix.iportal.util;

public class SettingManager {

	/** 每页取的消息条数 */
	public static int PageSize = 20;

	/** 已读消息列表上次刷新时间的键 (缓存的系统设置) */
	public static String RefreshMsg_nfls = "RefershMsg_nfls";
}
