/*
 * Android service that does no work: each start returns START_NOT_STICKY, so the system does not
 * recreate it after killing it, and onBind returns null, so clients cannot bind to it.
 */
package com.minonix.iportal.service.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plain stand-in for the push connection service: the push host is not part of this app, so the
 * service only runs (started by XMPPManager, stopped on exit) and keeps no connection.
 */
public class PersistentService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
