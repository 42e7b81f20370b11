/*
 * Helper shared by the Robolectric tests. start creates a StandInServer on port 0, points Urls at
 * its base, clears the current user and HTTP session, and reruns Upgrader.init, so each test gets
 * fresh server and data state. stop shuts the server down. idleUntil polls a condition between
 * main-looper idle passes, and loginAs drives LoginActivity through requesting and entering a
 * code. The static server field lets tests read the codes, the recorded request paths and the
 * server's db.
 */
package com.minonix.iportal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.core.Upgrader;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import iportal.standin.StandInServer;

/** Runs the server stand-in for a test and logs in through it. */
public class StandIn {
	public static StandInServer server;

	/** Starts the stand-in on a free port with fresh seed state and points the app at it. */
	public static void start() throws IOException {
		// Port 0 asks the system for any free port, and base then carries the port that was
		// chosen.
		server = new StandInServer(0);
		Urls.init(server.base);
		SeuMobileUtil.clearCurrentUser();
		SeuHttpClient.clearSession();
		// The start-up data step that MainActivity runs; Upgrader keeps its initializer between tests.
		Upgrader.initer = null;
		Upgrader.init(RuntimeEnvironment.getApplication());
	}

	public static void stop() {
		// The null check makes a second stop do nothing, as when a test stops the server itself
		// before tearDown runs.
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Runs the main looper until done is true; fails after 10 s. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		// The deadline is measured in real time because idle() does not advance the looper clock.
		// The 10 ms sleep gives work outside the main looper time to progress between passes.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// done is checked only after an idle pass, so even a condition that is already true
			// costs one pass.
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for the server stand-in");
			}
			Thread.sleep(10);
		}
	}

	/** Logs in as a user does on LoginActivity, and waits for the user and the contacts download. */
	public static void loginAs(String phone) throws Exception {
		final Context ctx = RuntimeEnvironment.getApplication();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username_login)).setText(phone);
		login.findViewById(R.id.login_code_get).performClick();
		final EditText code = (EditText) login.findViewById(R.id.password_login);
		idleUntil(() -> code.getText().length() > 0);
		login.findViewById(R.id.btn_login).performClick();
		// Login counts as complete only when login_user is stored, contact/all has been served and
		// ContactActivity is no longer initialising.
		idleUntil(() -> PreferenceUtil.getInstance(ctx).queryPersistSysString("login_user").length() > 0
				&& server.requests.contains("contact/all") && !ContactActivity.isIniting);
	}
}
