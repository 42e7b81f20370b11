/*
 * Robolectric tests of app start-up against the server that StandIn starts before each test and
 * stops after it. One test follows MainActivity to LoginActivity with nobody logged in and draws
 * the login window into a PNG under target. The other logs in through StandIn.loginAs and checks
 * how MainActivity keeps or rebuilds its fragment across pause and resume. It then checks that
 * three buttons open their pages.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.my.MsgSettingManagerActivity;
import com.minonix.iportal.my.UserDetailActivity;

/**
 * The qualifiers fix a 360x640 dp screen at xhdpi, which is density 2. NATIVE graphics mode makes
 * draw() produce real pixels, so the saved PNG shows the actual layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Before
	public void setUp() throws Exception {
		// Besides starting the server, this clears the current user and the HTTP session and
		// reruns Upgrader.init, so each test begins logged out.
		StandIn.start();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	/** With nobody logged in, the app starts at MainActivity and goes on to the login screen. */
	@Test
	public void startReachesLoginWhenNobodyIsLoggedIn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// getNextStartedActivity removes the intent MainActivity started; with no user logged in
		// it must name LoginActivity.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		// Building LoginActivity from that same intent gives it the extras MainActivity put there.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals("登录", ((TextView) login.findViewById(R.id.title_seu_actionbar)).getText().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());

		View screen = login.getWindow().getDecorView();
		// setup() has laid out the decor view, so its width and height are non-zero; createBitmap
		// rejects a zero size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/screen-main.png");
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Logged in, it shows the messages page, afresh when showType is 2, and opens the other pages. */
	@Test
	public void loggedInShowsMessagesAndOpensTheOtherPages() throws Exception {
		StandIn.loginAs("13900000001");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Idling lets the posted fragment transactions commit before the fragment is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
		// A pause and resume while showType is unchanged must keep the same fragment instance.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(page, main.getSupportFragmentManager().findFragmentById(R.id.fragment_main));
		// showType is static. After setting it to 2, the next resume must put a new fragment in
		// place and leave showType back at 0.
		MainActivity.showType = 2;
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(page, main.getSupportFragmentManager().findFragmentById(R.id.fragment_main));
		assertEquals(0, MainActivity.showType);

		// buttons[i] must open pages[i]. Each getNextStartedActivity call removes the intent it
		// returns, so every click is checked on its own.
		int[] buttons = { R.id.contact_main, R.id.user_main, R.id.setting_main };
		Class<?>[] pages = { ContactActivity.class, UserDetailActivity.class, MsgSettingManagerActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(pages[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
