/*
 * Shares one AsyncHttpClient across the app and points its cookie store at the current
 * Application's preferences whenever that Application instance changes.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.minonix.iportal.IPortalApplication;

/**
 * The app's one HTTP client. The session cookie is kept in the "http_session" preferences, so a
 * restarted app stays logged in. A request marked needLogin fails with 401 while no session is held.
 */
public class SeuHttpClient {
	private static final AsyncHttpClient client = new AsyncHttpClient();
	private static Context bound;

	public static AsyncHttpClient getClient() {
		// A new Application (a restarted app) takes the session saved in its preferences.
		Context app = IPortalApplication.getInstance();
		// Compared by identity, so the store is set once for each Application rather than on every
		// call, and callers can fetch the client as often as they like.
		if (app != bound) {
			bound = app;
			client.setCookieStore(app.getSharedPreferences("http_session", Context.MODE_PRIVATE));
		}
		return client;
	}

	/** Drops the session cookie: later needLogin requests fail until the next login. */
	public static void clearSession() {
		getClient().clearCookies();
	}
}
