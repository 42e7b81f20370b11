/*
 * Checks a person-to-person dialog, reached from the messages page of MainActivity. Opening the
 * conversation shows its stored history, and coming back leaves the conversation read. Sending
 * skips a blank message and sends a real one once. The sent chat is stored and becomes the
 * conversation's latest text. MainActivity is paused while the dialog runs and resumed afterward,
 * so the conversation list reloads the way it would on screen.
 */
package com.minonix.iportal.msg.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.StandIn;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.msg.MsgMainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DialogPersonActivityTest {

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StandIn.loginAs("13900000001");
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop();
	}

	/**
	 * Builds a fresh row view at position i and returns the text of the view with the given id.
	 */
	private static String row(ListView list, int i, int id) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void historyReadsTheConversationAndSendingText() throws Exception {
		// 李华's conversation on the messages page has one unread message
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The messages page is the fragment in fragment_main, and its current fragment holds the
		// conversation list.
		MsgMainFragment page = (MsgMainFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_main);
		final ListView convs = (ListView) page.getCurrentFragment().getView().findViewById(R.id.conversation_listview);
		// The list has three rows only after the first server refresh has finished.
		StandIn.idleUntil(() -> convs.getAdapter().getCount() == 3);
		// Row 1 is the second newest conversation, the one with u:1002.
		View badge = convs.getAdapter().getView(1, null, convs).findViewById(R.id.conv_unread);
		assertEquals(View.VISIBLE, badge.getVisibility());
		convs.performItemClick(null, 1, 1);
		// Pausing the page now lets the resume below reload the list as it would after the user
		// returns.
		main.pause();

		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		// The dialog is built from the exact intent the tap started, so it gets the conversation's
		// targetId and targetName.
		DialogPersonActivity act = Robolectric.buildActivity(DialogPersonActivity.class, intent).setup().get();
		assertEquals("李华", ((TextView) act.findViewById(R.id.title_seu_actionbar)).getText().toString());
		final ListView list = (ListView) act.findViewById(R.id.dialog_listview);
		// The two rows are the history: the other user's message first, then the logged-in user's
		// reply shown as me.
		StandIn.idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("张老师您好，孩子今天请假一天。", row(list, 0, R.id.dialog_item_content));
		assertEquals("李华", row(list, 0, R.id.dialog_item_name));
		assertEquals("我", row(list, 1, R.id.dialog_item_name));

		// back on the messages page the conversation is read, with its latest message
		main.resume();
		View conv = convs.getAdapter().getView(1, null, convs);
		assertEquals(View.GONE, conv.findViewById(R.id.conv_unread).getVisibility());
		assertEquals("好的，知道了。", ((TextView) conv.findViewById(R.id.conv_content)).getText().toString());

		EditText input = (EditText) act.findViewById(R.id.dialog_input);
		// A blank message is not sent, so only the second send reaches msg/send, once.
		input.setText(" ");
		act.findViewById(R.id.dialog_send).performClick();
		input.setText("明天见");
		act.findViewById(R.id.dialog_send).performClick();
		// The sent message is added as the third row of the dialog.
		StandIn.idleUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals("明天见", row(list, 2, R.id.dialog_item_content));
		assertEquals(1, Collections.frequency(StandIn.server.requests, "msg/send"));
		// stored, and the conversation shows it
		assertEquals(3, DBHelper.getInstance(act).getChatDao().queryForEq("chatterId", "u:1002").size());
		assertEquals("明天见", DBHelper.getInstance(act).getConversationDao().queryBuilder().where()
				.eq("userId", "u:1001").and().eq("targetId", "u:1002").queryForFirst().getMsgContent());
	}
}
