/*
 * Lazily created entry point that starts PersistentService from the application context; calling
 * start again on a running service only delivers another start command to it.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Intent;

import com.minonix.iportal.IPortalApplication;

/**
 * 推送连接的入口：登录后启动 PersistentService。
 */
public class XMPPManager {
	private static XMPPManager instance;

	public static XMPPManager getInstance() {
		if (instance == null) {
			instance = new XMPPManager();
		}
		return instance;
	}

	public void start() {
		IPortalApplication app = IPortalApplication.getInstance();
		app.startService(new Intent(app, PersistentService.class));
	}
}
