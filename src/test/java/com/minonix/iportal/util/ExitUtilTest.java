/*
 * Checks the logout started from the user detail page. The exit click finishes the page with
 * RESULT_OK and ends the server session. It also clears the stored login user and the current
 * user, and stops PersistentService. The test then shows the effects of that state: a login-only
 * request is refused with 401, a new MainActivity starts LoginActivity, and logging in again
 * downloads the contacts again.
 */
package com.minonix.iportal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.StandIn;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.service.xmpp.PersistentService;

import java.util.Collections;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExitUtilTest {

	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop();
	}

	@Test
	public void logoutFromUserDetailClearsSessionAndUser() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A MainActivity is set up before logging in, so that it exists when the logout runs.
		Robolectric.buildActivity(MainActivity.class).setup();
		StandIn.loginAs("13900000001");
		final UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
		detail.findViewById(R.id.exit_textview).performClick();
		StandIn.idleUntil(detail::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertTrue(StandIn.server.sessions.isEmpty());
		// The login_user preference reads "" afterwards, the same as a value that was never
		// written.
		assertEquals("", PreferenceUtil.getInstance(app).queryPersistSysString("login_user"));
		assertNull(SeuMobileUtil.getCurrentUser());
		assertEquals(0, SeuMobileUtil.getLoginUserId(app));
		// Only the first stopped service is read, and it must be PersistentService.
		assertEquals(PersistentService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// the session cookie is gone: a request that needs the login is refused without being sent
		final int[] status = { -1 };
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Get_Contacts_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				status[0] = statusCode;
			}
		});
		StandIn.idleUntil(() -> status[0] != -1);
		// 401 comes from the client itself, since the session cookie was cleared at logout.
		assertEquals(401, status[0]);

		// the next start asks for a login
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// the user's cache went with the logout: logging in again downloads the contacts again
		StandIn.loginAs("13900000001");
		// The request log still holds the request from the first login, so two "contact/all"
		// entries mean the second login fetched the contacts again.
		assertEquals(2, Collections.frequency(StandIn.server.requests, "contact/all"));
	}
}
