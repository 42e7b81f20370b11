/*
 * Holds the server endpoints as static strings that stay null until init runs, plus app-wide
 * integer flags. init builds each endpoint by appending a fixed path to the base. It must
 * therefore run before any request, and calling it again points every endpoint at the new base.
 */
package com.minonix.iportal.util;

/**
 * The server's addresses, all under one base: the server_url setting, which the Application passes
 * to init.
 */
public class Urls {
	/**
	 * These flags are plain mutable statics, and init leaves them untouched.
	 */
	public static int NeedWifiWidget = 0;
	public static int NO_ANONYMOUS = 1;
	public static int ContactShowType = 1;
	public static int TargetType = 0;
	public static int NeedMsg = 1;
	public static int userRightBarType = 0;

	public static String Login_URL;
	public static String MI_Login_URL;
	public static String Edit_Login_Result_URL;
	public static String Logout_URL;
	public static String Get_Logined_User_URL;
	public static String Get_System_Config_URL;
	public static String Get_Contacts_URL;
	public static String GetEmailWarn_URL;
	public static String SaveEmailWarn_URL;
	public static String Receive_Message_Config;
	public static String Get_Receive_Message_Config;
	public static String Save_User_Mobile_URL;
	public static String FindUserAttribute_URL;
	public static String ShowUserAttribute_URL;
	public static String Update_User_Phone_URL;
	public static String Update_User_Photo_URL;
	public static String FindUserAttributeAuth_URL;
	public static String Save_Remark_URL;
	public static String GET_MESSAGE_BOX_URL;
	public static String QUERY_SESSION_LIST_URL;
	public static String DELETE_MSG_URL;
	public static String QUERY_MSG_LIST_URL;
	public static String Send_Msg_URL;
	public static String Get_Default_App_URL;
	public static String Install_App_URL;
	public static String ShowHeaderIcon_Url;
	public static String ShowNormalHeader_Url;

	/** Sets every address from base, which ends with "/". */
	public static void init(String base) {
		// Plain concatenation with no separator added: base "a/" gives "a/login", while base "a"
		// would give "alogin".
		Login_URL = base + "login";
		MI_Login_URL = base + "login/code";
		Edit_Login_Result_URL = base + "login/edit/result";
		Logout_URL = base + "logout";
		Get_Logined_User_URL = base + "user/current";
		Get_System_Config_URL = base + "system/config";
		Get_Contacts_URL = base + "contact/all";
		GetEmailWarn_URL = base + "setting/warn/get";
		SaveEmailWarn_URL = base + "setting/warn/save";
		Receive_Message_Config = base + "setting/receive/save";
		Get_Receive_Message_Config = base + "setting/receive/get";
		Save_User_Mobile_URL = base + "user/mobile";
		FindUserAttribute_URL = base + "user/attribute/mine";
		ShowUserAttribute_URL = base + "user/attribute/show";
		Update_User_Phone_URL = base + "user/attribute/update";
		Update_User_Photo_URL = base + "user/photo";
		FindUserAttributeAuth_URL = base + "user/attribute/auth";
		Save_Remark_URL = base + "user/remark";
		// The message endpoints differ only in their last segment: box, sessions, delete, list and
		// send.
		GET_MESSAGE_BOX_URL = base + "msg/box";
		QUERY_SESSION_LIST_URL = base + "msg/sessions";
		DELETE_MSG_URL = base + "msg/delete";
		QUERY_MSG_LIST_URL = base + "msg/list";
		Send_Msg_URL = base + "msg/send";
		Get_Default_App_URL = base + "app/default";
		Install_App_URL = base + "app/install";
		// The avatar endpoints follow the same pattern: the base plus head/icon or head/normal.
		ShowHeaderIcon_Url = base + "head/icon";
		ShowNormalHeader_Url = base + "head/normal";
	}
}
