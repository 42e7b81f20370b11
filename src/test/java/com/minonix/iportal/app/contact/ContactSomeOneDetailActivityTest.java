/*
 * Robolectric tests of ContactSomeOneDetailActivity against the server that StandIn starts. open
 * builds the activity with the extras ContactActivity sends. It then waits for the expected server
 * call among requests made after that point, and then for phone rows to appear. The tests cover
 * merging a locally stored short number with server data, and showing a friend's sex from the
 * local database while the server is stopped. They also cover leaving a property the viewer's role
 * lacks off one's own page, and saving a remark through ContactMarkEditActivity so it shows at
 * once and again on reopening.
 */
package com.minonix.iportal.app.contact;

import static com.minonix.iportal.my.MyTesting.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.StandIn;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactSomeOneDetailActivityTest {

	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop();
	}

	/** Opens someone's details as ContactActivity does and waits for the server's answer. */
	private static ContactSomeOneDetailActivity open(long userId, String call) throws Exception {
		// Only requests made after this point count, because the login and earlier pages may
		// already have made the same call.
		final int before = StandIn.server.requests.size();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactSomeOneDetailActivity.class)
				.putExtra("fromType", "user").putExtra("fromActivity", "ContactActivity")
				.putExtra("userId", userId);
		ContactSomeOneDetailActivity detail = Robolectric.buildActivity(ContactSomeOneDetailActivity.class, intent)
				.setup().get();
		// The call shows which endpoint the page chose. The tests expect user/attribute/show for
		// someone else and user/attribute/mine for oneself.
		StandIn.idleUntil(() -> StandIn.server.requests.subList(before, StandIn.server.requests.size()).contains(call));
		// Phone rows are filled only after the answer is processed, so they are awaited
		// separately.
		StandIn.idleUntil(() -> ((ListView) detail.findViewById(R.id.contact_some_one_phone)).getAdapter().getCount() > 0);
		return detail;
	}

	private static Dao<User, Long> users() throws Exception {
		return DBHelper.getInstance(RuntimeEnvironment.getApplication()).getUserDao();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void mergesLocalAndServerData() throws Exception {
		StandIn.loginAs("13900000001");
		// a short number known only locally
		User local = users().queryForId(1002L);
		// field4 is set only in the local database, so its row in the phone list must come from
		// local data.
		local.setField4("661002");
		users().update(local);

		ContactSomeOneDetailActivity detail = open(1002, "user/attribute/show");
		assertEquals("李华", text(detail, R.id.contact_some_one_name_view15));
		assertEquals("学生家长", text(detail, R.id.contact_relation_view));
		assertEquals("李小华的妈妈。", text(detail, R.id.contact_some_one_self_intro15));
		// The local short number must come first, followed by the default mobile number from the
		// server.
		assertEquals(Arrays.asList("手机短号 661002", "默认手机 13900000002"), rows(detail, R.id.contact_some_one_phone));
		// the mail address is not shared with teachers
		assertEquals(Arrays.asList(), rows(detail, R.id.contact_some_one_email));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.send_msg_view).getVisibility());
	}

	@Test
	public void aFriendOpenedWithoutTheServerShowsTheFriendsSex() throws Exception {
		StandIn.loginAs("13900000001");
		// The friend row is written with raw SQL straight into t_m_friend; sex '1' must show the
		// male sign.
		users().executeRaw("insert into t_m_friend (id, userId, sex, isActivated, hasPhoto) values (1, 1002, '1', 1, 0)");
		// With the server stopped, the page can work only from local data.
		StandIn.stop();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactSomeOneDetailActivity.class)
				.putExtra("fromType", "friend").putExtra("userId", 1002L);
		ContactSomeOneDetailActivity detail = Robolectric.buildActivity(ContactSomeOneDetailActivity.class, intent)
				.setup().get();
		TextView name = (TextView) detail.findViewById(R.id.contact_some_one_name_view15);
		// Index 2 of the compound drawables is the right-hand drawable of the name view.
		StandIn.idleUntil(() -> shadowOf(name.getCompoundDrawables()[2]).getCreatedFromResId() == R.drawable.sex_sign_man);
	}

	@Test
	public void ownProfileLeavesHiddenPropertiesOut() throws Exception {
		// Logged in as the user whose page is opened, so the page must use the own-profile call.
		StandIn.loginAs("13900000002");
		// parents have no office phone property
		User me = users().queryForId(1002L);
		// The office phone is set locally so the test shows it is filtered out, not merely absent.
		me.setTelephone("025-83000002");
		users().update(me);

		ContactSomeOneDetailActivity detail = open(1002, "user/attribute/mine");
		assertEquals(Arrays.asList("默认手机 13900000002"), rows(detail, R.id.contact_some_one_phone));
		assertEquals(Arrays.asList("默认邮箱 lihua@mail.example"), rows(detail, R.id.contact_some_one_email));
		// One's own page offers no send-message action.
		assertEquals(View.GONE, detail.findViewById(R.id.send_msg_view).getVisibility());
	}

	@Test
	public void remarkIsSavedShownAndKept() throws Exception {
		StandIn.loginAs("13900000001");
		ContactSomeOneDetailActivity detail = open(1002, "user/attribute/show");
		detail.findViewById(R.id.remark_layout).performClick();
		// The returned record pairs the intent with the request code that receiveResult matches
		// further down.
		ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(ContactMarkEditActivity.class.getName(), edit.intent.getComponent().getClassName());

		final ContactMarkEditActivity mark = Robolectric.buildActivity(ContactMarkEditActivity.class, edit.intent)
				.setup().get();
		((EditText) mark.findViewById(R.id.contact_mark_edittext)).setText("小华妈妈");
		// The title-bar action sends the remark to the server, and the activity finishes once that
		// is done.
		mark.findViewById(R.id.right_seu_actionbar).performClick();
		StandIn.idleUntil(mark::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(mark).getResultCode());
		// The remark must reach the server's db, stored under key 1002 in the remarks of the first
		// user entry.
		assertEquals("小华妈妈", StandIn.server.db.getJSONArray("users").getJSONObject(0)
				.getJSONObject("remarks").getString("1002"));

		// Delivering the result must update the page at once, and reopening the page shows the
		// remark was kept.
		shadowOf(detail).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(mark).getResultIntent());
		assertEquals("小华妈妈", text(detail, R.id.remark_view));
		assertEquals("小华妈妈", text(open(1002, "user/attribute/show"), R.id.remark_view));
	}
}
