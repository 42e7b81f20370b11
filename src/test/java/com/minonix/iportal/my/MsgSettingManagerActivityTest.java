/*
 * Robolectric tests of the message-settings screen, run against the StandIn server. setUp logs in,
 * sets the server's email warning to "0", stores the sns config and opens the screen. It then
 * waits until the screen has fetched and shown the server's settings. Each test drives the toggle
 * buttons and checks the user's server record, the user preferences or the toast queue. tearDown
 * stops the server after every test.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ToggleButton;

import com.minonix.iportal.R;
import com.minonix.iportal.StandIn;
import com.minonix.iportal.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MsgSettingManagerActivityTest {
	/**
	 * Screen built in setUp; the null-config test replaces it with a second instance.
	 */
	private MsgSettingManagerActivity settings;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StandIn.loginAs("13900000001");
		JSONObject warn = MyTesting.me().getJSONObject("warn");
		// The change goes into the server's own user record, so the screen fetches it as "0"; the
		// first test expects the email switch to start unchecked because of it.
		warn.put("emailWarn", "0");
		// Saved before the activity is built so the value is already in place while the screen
		// sets up; the first test's layout-visibility checks depend on it.
		PreferenceUtil.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).savePersistSys("snsConfig", ",2,3,4,");
		settings = Robolectric.buildActivity(MsgSettingManagerActivity.class).setup().get();
		// Waits for both the recorded "setting/warn/get" request and the voice switch being
		// checked, so no test starts before the server's values reach the toggles.
		StandIn.idleUntil(() -> StandIn.server.requests.contains("setting/warn/get") && toggle(R.id.msg_voice_slipBtn).isChecked());
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	private ToggleButton toggle(int id) {
		return (ToggleButton) settings.findViewById(id);
	}

	@Test
	public void switchesTakeTheServersValuesAndSaveChanges() throws Exception {
		// With the stored config, the message-receive row is hidden and the email row is shown.
		assertEquals(View.GONE, settings.findViewById(R.id.rece_msg_layout).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.rece_email_layout).getVisibility());
		assertFalse(toggle(R.id.slipBtn_email).isChecked());
		assertTrue(toggle(R.id.msg_exit_slipBtn).isChecked());

		PreferenceUtil prefs = PreferenceUtil.getInstance(settings);
		JSONObject warn = MyTesting.me().getJSONObject("warn");
		// Each click is followed by a wait on the user preference. Only then is the shared server
		// record read, since the save finishes asynchronously.
		toggle(R.id.slipBtn_email).performClick();
		StandIn.idleUntil(() -> prefs.queryPersistUserString("receiveEmailConfig").equals("1"));
		assertEquals("1", warn.getString("emailWarn"));

		// This switch starts checked, so the click turns it off: the preference becomes "0" and
		// the server's noticeWarn becomes "0".
		toggle(R.id.msg_exit_slipBtn).performClick();
		StandIn.idleUntil(() -> prefs.queryPersistUserString("exitIsReceiveMsg").equals("0"));
		assertEquals("0", warn.getString("noticeWarn"));
	}

	@Test
	public void aStoredUserWithANullReceiveConfigOpens() throws Exception {
		PreferenceUtil prefs = PreferenceUtil.getInstance(settings);
		// Rewrites the stored login user with an explicit JSON null receiveConfig, so the next
		// screen has to open with that value.
		prefs.savePersistSys("login_user", new JSONObject(prefs.queryPersistSysString("login_user"))
				.put("receiveConfig", JSONObject.NULL).toString());
		// Requests made before this point are skipped, so only a "setting/receive/get" sent by the
		// new screen satisfies the wait.
		int before = StandIn.server.requests.size();
		settings = Robolectric.buildActivity(MsgSettingManagerActivity.class).setup().get();
		StandIn.idleUntil(() -> StandIn.server.requests.subList(before, StandIn.server.requests.size())
				.contains("setting/receive/get"));
	}

	@Test
	public void aFailedSaveShowsTheNetworkError() throws Exception {
		// With the server stopped, the save sent by the click fails, and the screen must show the
		// networkerror string as a toast.
		StandIn.stop();
		toggle(R.id.msg_voice_slipBtn).performClick();
		StandIn.idleUntil(() -> ShadowToast.showedToast(settings.getString(R.string.networkerror)));
	}
}
