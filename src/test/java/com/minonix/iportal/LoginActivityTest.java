/*
 * Robolectric tests of the code-based login on LoginActivity, each run against the server StandIn
 * starts. The helpers type into fields, request a code and wait until it arrives, and wait for
 * toasts, all through StandIn.idleUntil, which repeats main-looper idle passes until a condition
 * holds. The tests cover several paths. A first login stores the user, contacts and configuration
 * and passes through DefaultAppInstallActivity. Other tests cover the messages shown for server
 * errors and a lost connection, and a first-time account sent through EditLoginInfoActivity. The
 * last two cover cancelling the gesture-lock dialog and refusing an empty field before any
 * request.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.minonix.iportal.app.DefaultAppInstallActivity;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SystemConfigUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private Context ctx;
	private PreferenceUtil pref;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		// All the DBHelper, PreferenceUtil and SeuMobileUtil checks below are made through this
		// application context.
		ctx = RuntimeEnvironment.getApplication();
		pref = PreferenceUtil.getInstance(ctx);
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop();
	}

	/** Starts the app as a user does; nobody is logged in, so it opens the login screen. */
	private LoginActivity openLogin() {
		// With nobody logged in, MainActivity starts LoginActivity, and replaying that intent
		// gives LoginActivity the same extras the app would.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Types the phone and asks for a code, waiting until the server's code is in the field. */
	private void askCode(LoginActivity a, String phone) throws Exception {
		type(a, R.id.username_login, phone);
		// The click requests a code from the server, and the answer fills password_login. A
		// non-empty field therefore means the round trip is complete.
		a.findViewById(R.id.login_code_get).performClick();
		final EditText code = (EditText) a.findViewById(R.id.password_login);
		StandIn.idleUntil(() -> code.getText().length() > 0);
	}

	private void expectToast(final String text) throws Exception {
		StandIn.idleUntil(() -> ShadowToast.showedToast(text));
	}

	@Test
	public void firstLoginStoresUserContactsConfigAndInstallsDefaultApps() throws Exception {
		final LoginActivity a = openLogin();
		askCode(a, "13900000001");
		// The code that was filled in must be the one the server recorded for this phone.
		assertEquals(StandIn.server.codes.get("13900000001"),
				((EditText) a.findViewById(R.id.password_login)).getText().toString());
		// After 200 ms of looper time, the button label must already show the countdown at 59, one
		// tick below a 60-second start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("获取验证码(59)", ((TextView) a.findViewById(R.id.login_code_get)).getText().toString());

		a.findViewById(R.id.btn_login).performClick();
		// Waiting for ContactActivity.isIniting to clear as well keeps the contact assertions
		// below from running while contacts are still being stored.
		StandIn.idleUntil(() -> a.isFinishing() && !ContactActivity.isIniting);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// login_user is stored as JSON with userId as a string, while getLoginUserId returns a
		// number; both must give 1001.
		assertEquals("1001", new JSONObject(pref.queryPersistSysString("login_user")).getString("userId"));
		assertEquals(1001, SeuMobileUtil.getLoginUserId(ctx));
		assertEquals("张明", SeuMobileUtil.getCurrentUser().getUserName());
		// contacts
		DBHelper db = DBHelper.getInstance(ctx);
		assertEquals("李华", db.getUserDao().queryForId(1002L).getUserName());
		assertEquals(4, db.getDeptDao().countOf());
		assertEquals("学生家长", db.getDepartmentUserDao().queryForEq("userId", 1002L).get(0).getMtn());
		// The top department ids are kept comma-separated in a per-user preference rather than a
		// system one.
		assertEquals("1,2", pref.queryPersistUserString("contact_toporgs"));
		assertFalse(ContactActivity.isError);
		// system configuration
		assertEquals("teacher", SystemConfigUtil.getInstance(ctx).getType());
		assertTrue(SystemConfigUtil.getInstance(ctx).getPropertyNamesByType().contains("mobilePhone"));
		assertEquals(",1,2,3,4,", pref.queryPersistSysString("snsConfig"));

		// first login on this device: the default apps are installed, then the main screen opens
		Intent next = shadowOf(a).getNextStartedActivity();
		// Only a first login on this device goes through DefaultAppInstallActivity; the second
		// login below starts nothing.
		assertEquals(DefaultAppInstallActivity.class.getName(), next.getComponent().getClassName());
		final DefaultAppInstallActivity d = Robolectric.buildActivity(DefaultAppInstallActivity.class, next)
				.setup().get();
		// The install screen must both finish and have sent app/install before its next intent is
		// read.
		StandIn.idleUntil(() -> d.isFinishing() && StandIn.server.requests.contains("app/install"));
		Intent home = shadowOf(d).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// back to the main screen that asked for the login, not a second one
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Installed apps and message components must both have rows in the local database after
		// the install step.
		assertTrue(db.getMicroAppDao().countOf() > 0);
		assertTrue(db.getMsgComponentDao().countOf() > 0);
		assertFalse(pref.queryPersistSysString("Get_Default_App_URL").isEmpty());

		// a later login goes back to the caller
		final LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A LoginActivity built without an intent has no caller extras, so after login it only
		// finishes with RESULT_OK.
		askCode(again, "13900000001");
		again.findViewById(R.id.btn_login).performClick();
		StandIn.idleUntil(again::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertNull(shadowOf(again).getNextStartedActivity());
		// the contacts of this user are not downloaded again
		assertEquals(1, Collections.frequency(StandIn.server.requests, "contact/all"));
	}

	@Test
	public void errorAnswersAreShown() throws Exception {
		LoginActivity a = openLogin();
		// No code was requested for this number, and the expected toast is the
		// wrong-number-or-code message.
		type(a, R.id.username_login, "13900000002");
		type(a, R.id.password_login, "000000");
		a.findViewById(R.id.btn_login).performClick();
		expectToast("手机号或验证码错误，请重新输入");

		// A new activity for each case keeps the fields and countdown of the previous attempt out
		// of the next one.
		a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		askCode(a, "13900000003");
		a.findViewById(R.id.btn_login).performClick();
		expectToast("此账号已禁用");

		// first login: the information page opens; once saved there, the login runs again
		final LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		askCode(first, "13900000004");
		first.findViewById(R.id.btn_login).performClick();
		// peek leaves the intent in place, so getNextStartedActivity can take it on the next line.
		StandIn.idleUntil(() -> shadowOf(first).peekNextStartedActivity() != null);
		Intent edit = shadowOf(first).getNextStartedActivity();
		assertEquals(EditLoginInfoActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("修改信息", edit.getStringExtra("title"));
		EditLoginInfoActivity e = Robolectric.buildActivity(EditLoginInfoActivity.class, edit).setup().get();
		// The first child of the content view must be the WebView, and it must have loaded the
		// editUrl extra.
		WebView web = (WebView) ((ViewGroup) e.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(edit.getStringExtra("editUrl"), shadowOf(web).getLastLoadedUrl());
		// the page's form, as the WebView would send it
		HttpURLConnection c = (HttpURLConnection) new URL(StandIn.server.base + "login/edit/save").openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write("username=13900000004&name=".getBytes("UTF-8"));
		out.close();
		String result = c.getHeaderField("Location");
		// Handing that redirect target to onPageStarted is what must make EditLoginInfoActivity
		// finish with webViewResult set to success.
		shadowOf(web).getWebViewClient().onPageStarted(web, result, null);
		assertTrue(e.isFinishing());
		Intent data = shadowOf(e).getResultIntent();
		assertEquals("success", data.getStringExtra("webViewResult"));
		// Delivering that result to the waiting LoginActivity makes it log in again; the new user
		// id shows that the second login succeeded.
		shadowOf(first).receiveResult(edit, Activity.RESULT_OK, data);
		StandIn.idleUntil(() -> first.isFinishing() && !ContactActivity.isIniting);
		assertEquals(1004, SeuMobileUtil.getLoginUserId(ctx));

		a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.username_login, "13900000001");
		type(a, R.id.password_login, "123456");
		// Both fields are filled, so the empty-field check passes. With the server stopped, the
		// login request then fails to connect.
		StandIn.stop();
		a.findViewById(R.id.btn_login).performClick();
		expectToast("无法连接到服务器,请重试");
	}

	@Test
	public void aCancelledGestureDialogLeavesTheCodeButtonWorking() throws Exception {
		// These extras select the gesture-lock path, naming MainActivity as toClass and 1001 as
		// the user logged in before.
		Intent intent = new Intent(ctx, LoginActivity.class).putExtra("toClass", MainActivity.class.getName())
				.putExtra("isGestureLock", true).putExtra("logBeforeUserId", 1001L);
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		askCode(a, "13900000001");
		// 61 seconds of looper time lets the countdown run out, so the code button works again
		// later in the test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		a.findViewById(R.id.btn_login).performClick();
		StandIn.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "设置手势密码"
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog gesture = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling the dialog, rather than confirming it, must leave LoginActivity open.
		gesture.cancel();
		assertFalse(a.isFinishing());

		// A second request must restart the countdown, which shows 59 after 200 ms just as on
		// first use.
		a.findViewById(R.id.login_code_get).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("获取验证码(59)", ((TextView) a.findViewById(R.id.login_code_get)).getText().toString());
	}

	@Test
	public void emptyFieldIsRefused() throws Exception {
		LoginActivity a = openLogin();
		type(a, R.id.username_login, "13900000001");
		a.findViewById(R.id.btn_login).performClick();
		// With the code field empty, the refusal toast appears during the click itself, before any
		// idling.
		assertEquals("请输入正确的手机号或验证码", ShadowToast.getTextOfLatestToast());
		// Idling runs anything the click posted, and even then the server must have recorded no
		// login request.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(StandIn.server.requests.contains("login"));
	}
}
