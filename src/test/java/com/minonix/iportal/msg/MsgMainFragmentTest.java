/*
 * Checks the messages page inside MainActivity. MsgMainFragment switches tabs between a
 * conversation fragment and a contacts fragment. The conversation list fills from the server and
 * refreshes again through ChatOperationUtil.httpQueryCons. Each test logs in, builds MainActivity
 * and idles the main looper before it looks up the page fragment, because rows and tab changes
 * arrive through posted work. Rows and taps are checked through the adapters' views and the
 * intents started on the activity.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.StandIn;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReloadConvFragmentEvent;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A fixed screen size and density keeps list and row layouts the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MsgMainFragmentTest {

	private MainActivity main;
	private MsgMainFragment page;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StandIn.loginAs("13900000001");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The fragment transaction and first loads are posted, so the looper must drain before the
		// fragment is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		page = (MsgMainFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop();
	}

	/**
	 * Idling after the click lets the tab switch's fragment transaction run before the caller
	 * asserts on it.
	 */
	private void tap(int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tabsSwitchKeepingEachFragmentAndContactsOpenDialogsAndDetails() throws Exception {
		Fragment conversations = page.getCurrentFragment();
		// the first refresh from the server ends with a ReloadConvFragmentEvent
		final ListView list = (ListView) conversations.getView().findViewById(R.id.conversation_listview);
		// The list holds three conversations only once the first server refresh has been stored
		// and reloaded.
		StandIn.idleUntil(() -> list.getAdapter().getCount() == 3);
		tap(R.id.title_actionbar_icon_base_2);
		Fragment contacts = page.getCurrentFragment();
		// Switching tabs hides the earlier fragment instead of removing it, so its instance can
		// come back later.
		assertTrue(conversations.isHidden());

		// 高一(1)班: 张明 (oneself, no message icon), then 李华
		ListView depts = (ListView) contacts.getView().findViewById(R.id.contact_xlistview);
		// Row 1 of the department list holds a nested member list, whose adapter is read directly
		// to reach each member row.
		ListView members = (ListView) depts.getAdapter().getView(1, null, depts).findViewById(R.id.org_slistview);
		// Row 0 is the logged-in user, whose message icon is hidden but still takes its space.
		assertEquals(View.INVISIBLE, members.getAdapter().getView(0, null, members).findViewById(R.id.contact_msg).getVisibility());
		View lihua = members.getAdapter().getView(1, null, members);
		lihua.findViewById(R.id.contact_msg).performClick();
		Intent dialog = shadowOf(main).getNextStartedActivity();
		assertEquals(DialogPersonActivity.class.getName(), dialog.getComponent().getClassName());
		// A person target is written as u: followed by the user id, and the group and box targets
		// below use g: and b: in the same way.
		assertEquals("u:1002", dialog.getStringExtra("targetId"));
		lihua.performClick();
		assertEquals(ContactSomeOneDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The reload event must bring the conversation tab back to the front with its kept
		// instance, so the same fragment is the current one again.
		BusProvider.getInstance().post(new ReloadConvFragmentEvent());
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(conversations, page.getCurrentFragment());
		assertTrue(contacts.isHidden());
		tap(R.id.title_actionbar_icon_base_2);
		assertSame(contacts, page.getCurrentFragment());
	}

	@Test
	public void conversationsNewestFirstAndTheirTaps() throws Exception {
		final ListView list = (ListView) page.getCurrentFragment().getView().findViewById(R.id.conversation_listview);
		StandIn.idleUntil(() -> list.getAdapter().getCount() == 3);
		// The arrays are in list order, newest conversation first, and the type of each target
		// decides which activity opens.
		String[] targets = { "g:300", "u:1002", "b:100" };
		String[] names = { "高一(1)班家校群", "李华", "校园通知" };
		String[] texts = { "@李华 收到，谢谢提醒。", "好的，知道了。", "期中考试安排已发布，请家长查看。" };
		Class<?>[] opens = { DialogClusterActivity.class, DialogPersonActivity.class, NflsHasReadActivity.class };
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.conv_name)).getText().toString());
			assertEquals(texts[i], ((TextView) row.findViewById(R.id.conv_content)).getText().toString());
			// Only the third conversation, the notice box, has four unread messages; the others
			// have one each.
			assertEquals(i == 2 ? "4" : "1", ((TextView) row.findViewById(R.id.conv_unread)).getText().toString());
			// Every tap starts an activity that carries the conversation's target id and name as
			// extras.
			list.performItemClick(row, i, i);
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(opens[i].getName(), next.getComponent().getClassName());
			assertEquals(targets[i], next.getStringExtra("targetId"));
			assertEquals(names[i], next.getStringExtra("targetName"));
		}

		// a later refresh replaces the conversation's row
		StandIn.server.db.getJSONArray("messages").put(new JSONObject().put("id", "m9").put("from", "u:1002")
				.put("to", "u:1001").put("contentType", "0").put("content", "再见").put("time", 1722500000000L)
				.put("attributes", new JSONObject()));
		// Clearing the cached QUERY_SESSION_LIST value before the call lets httpQueryCons go to
		// the server again.
		PreferenceUtil.getInstance(main).saveCacheUser("QUERY_SESSION_LIST", 0);
		ChatOperationUtil.httpQueryCons(main, "1001");
		StandIn.idleUntil(() -> "再见".equals(((Conversation) list.getAdapter().getItem(0)).getMsgContent()));
		// The new message from u:1002 updates that conversation's row and moves it to the top,
		// instead of adding a fourth row.
		assertEquals(3, list.getAdapter().getCount());
	}
}
