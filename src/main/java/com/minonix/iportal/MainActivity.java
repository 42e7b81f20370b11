/*
 * Runs the upgrader at creation, then on each resume chooses between the login screen and the
 * messages page according to the current user. It quits when the login screen is left without a
 * user; its public static fields are shared with other screens.
 */
package com.minonix.iportal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.msg.MsgMainFragment;
import com.minonix.iportal.my.MsgSettingManagerActivity;
import com.minonix.iportal.my.UserDetailActivity;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.core.Upgrader;

/**
 * The start of the app. It brings the local database up to date, sends a user who is not logged in
 * to the login screen, and then shows the messages page with buttons for the contacts, one's own
 * profile and the message settings.
 */
public class MainActivity extends BaseActivity {

	/** When set, the next login first empties the cached contacts (LoginActivity). */
	public static boolean isKick = false;
	/** Set once a user has logged in. */
	public static boolean isLogin = false;
	/** The page to show when this screen comes back; 2 is the messages page. */
	public static int showType = 0;

	/**
	 * True once the messages page is in place for the current user. It is cleared when the login
	 * screen opens, so the page is rebuilt after the next login.
	 */
	private boolean pagesShown = false;
	/**
	 * Stops the login screen from opening twice. After a cancelled login, onActivityResult calls
	 * finish, and the onResume that still follows sees this flag set and does nothing.
	 */
	private boolean loginShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Upgrader.init(this);

		findViewById(R.id.contact_main).setOnClickListener(pageListener);
		findViewById(R.id.user_main).setOnClickListener(pageListener);
		findViewById(R.id.setting_main).setOnClickListener(pageListener);
	}

	/** Sends a user who is not logged in (or has just logged out) to the login screen. */
	@Override
	protected void onResume() {
		super.onResume();
		if (SeuMobileUtil.getCurrentUser() == null) {
			if (!loginShown) {
				loginShown = true;
				pagesShown = false;
				SeuMobileUtil.startLoginActivityForResult(this);
			}
		} else {
			loginShown = false;
			// Rebuilds only when the page is missing or page 2 was asked for. For example,
			// showType 2 with the page already shown replaces the fragment once, and the reset
			// below leaves it alone on the next resume.
			if (!pagesShown || showType == 2) {
				showPages();
			}
		}
		showType = 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Leaving the login screen without logging in leaves nothing to show.
		if (SeuMobileUtil.getCurrentUser() == null) {
			finish();
		}
	}

	/** Shows the messages page, afresh each time. */
	private void showPages() {
		pagesShown = true;
		isLogin = true;
		findViewById(R.id.pages_main).setVisibility(View.VISIBLE);
		// commitAllowingStateLoss lets the replace run even after the activity state was saved,
		// but the change is then not kept in that saved state.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_main, MsgMainFragment.newInstance())
				.commitAllowingStateLoss();
	}

	private View.OnClickListener pageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Class<?> page;
			if (v.getId() == R.id.contact_main) {
				page = ContactActivity.class;
			} else if (v.getId() == R.id.user_main) {
				page = UserDetailActivity.class;
			} else {
				page = MsgSettingManagerActivity.class;
			}
			startActivity(new Intent(MainActivity.this, page));
		}
	};
}
