/*
 * Checks the notice box screen, NflsHasReadActivity with NflsHasReadFragment, opened for the b:100
 * target. The tests cover paged loading with a footer that loads more, pull-to-refresh, following
 * a link and the long-press menu with copy, delete and forward. Rows are read from the adapter
 * wrapped inside the list's header and footer. StandIn.idleUntil waits for each server round trip.
 * SettingManager.PageSize is a static value that a test may shrink, so tearDown sets it back for
 * the tests after it.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.StandIn;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.msg.dialog.DialogRefSelectConvActivity;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.SettingManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NflsHasReadFragmentTest {

	private NflsHasReadActivity act;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StandIn.loginAs("13900000001");
	}

	@After
	public void tearDown() throws Exception {
		// PageSize is static and outlives the test, so it goes back to 20 here.
		SettingManager.PageSize = 20;
		StandIn.stop();
	}

	/**
	 * The target id and name must be in the intent before setup, because the fragment reads them
	 * when it is created.
	 */
	private void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NflsHasReadActivity.class)
				.putExtra("targetId", "b:100").putExtra("targetName", "校园通知");
		act = Robolectric.buildActivity(NflsHasReadActivity.class, intent).setup().get();
		list = (ListView) act.findViewById(R.id.listview_nfls_has_read_msg);
	}

	/** The message rows, without the list's header and footer. */
	private ListAdapter rows() {
		// The list wraps its message adapter in a HeaderViewListAdapter, so the wrapped adapter's
		// count excludes the header and footer.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private View footer() {
		// The footer is the last position of the outer adapter, after every message row.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	@Test
	public void pagesRefreshLoadMoreUntilAShortPageAndLinks() throws Exception {
		// With pages of 3, the seven notices load as 3, then 6, then 7 rows.
		SettingManager.PageSize = 3;
		// three older notices make seven in the box: pages of 3, 3 and 1
		for (int i = 0; i < 3; i++) {
			// Timestamps that step down by one keep these three older than the seed messages and
			// ordered among themselves.
			StandIn.server.db.getJSONArray("messages").put(new JSONObject().put("id", "old" + i).put("from", "b:100")
					.put("to", "*").put("contentType", 0).put("businessType", 3).put("time", 1722400000000L - i)
					.put("content", "旧通知" + i).put("attributes", new JSONObject()));
		}
		open();
		StandIn.idleUntil(() -> rows().getCount() == 3);
		assertEquals(View.VISIBLE, footer().getVisibility());
		footer().performClick();
		StandIn.idleUntil(() -> rows().getCount() == 6);
		assertEquals(View.VISIBLE, footer().getVisibility());
		footer().performClick();
		StandIn.idleUntil(() -> rows().getCount() == 7);
		// A page shorter than PageSize, here 1 notice, means nothing older is left, so the footer
		// goes away.
		assertEquals(View.GONE, footer().getVisibility());

		// the oldest of the seed holds a link
		rows().getView(3, null, list).findViewById(R.id.item_msg).performClick();
		// The started page's URL is the link with the receiving user's ids, the box id and the
		// send id appended as query parameters. The box id is empty.
		assertEquals(StandIn.server.base + "app/page?id=1&iportal.im.imid=m1&iportal.im.recvUid=1001"
				+ "&iportal.im.recvUxid=9001&iportal.im.recvBoxId=&ucp_sendMsgId=s1",
				shadowOf(act).getNextStartedActivity().getStringExtra("appUrl"));

		((NflsHasReadFragment) act.getSupportFragmentManager().findFragmentById(R.id.nfls_has_read_container)).onRefresh();
		// A refresh clears the rows at once, before the first page comes back.
		assertEquals(0, rows().getCount());
		StandIn.idleUntil(() -> rows().getCount() == 3);
		footer().performClick();
		// After a refresh, paging starts again from the newest notices.
		StandIn.idleUntil(() -> rows().getCount() == 6);
	}

	/** The pull-to-refresh header's hint. */
	private String headerHint() {
		// Position 0 of the outer adapter is the pull-to-refresh header, and its hint text is the
		// first child of the header's first child.
		LinearLayout row = (LinearLayout) list.getAdapter().getView(0, null, list);
		return ((TextView) ((LinearLayout) row.getChildAt(0)).getChildAt(0)).getText().toString();
	}

	@Test
	public void aRefreshThatCannotReachTheServerEnds() throws Exception {
		open();
		// The seeded box holds four notices, fewer than the default page of 20, so one load shows
		// them all.
		StandIn.idleUntil(() -> rows().getCount() == 4);
		// Stopping the server makes the refresh below fail, which checks that a failed refresh
		// still clears its refreshing state.
		StandIn.stop();
		// the user pulls the list down and lets go
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 600, 0));
		// The header reports that it is refreshing at once, and returns to the pull-down hint only
		// when the failed request ends.
		assertEquals("正在刷新...", headerHint());
		StandIn.idleUntil(() -> "下拉刷新".equals(headerHint()));
	}

	/** Long-presses a row of the given content type and picks an item of its menu. */
	private Chat pick(int contentType, int item) {
		// Takes the first row whose chat has the given type, so the test relies on the seed
		// holding each type it asks for.
		for (int i = 0; i < rows().getCount(); i++) {
			Chat chat = (Chat) rows().getItem(i);
			if (chat.getContentType() == contentType) {
				rows().getView(i, null, list).findViewById(R.id.item_msg).performLongClick();
				// Menu items are picked by index: 0 copies, 1 deletes and 2 forwards, as the
				// checks in the test below show.
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
				return chat;
			}
		}
		// Fails the test rather than returning null when no row has that content type.
		throw new AssertionError("no row of type " + contentType);
	}

	@Test
	public void longPressCopiesDeletesAndForwards() throws Exception {
		open();
		StandIn.idleUntil(() -> rows().getCount() == 4);
		ClipboardManager clip = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copying a text row puts its content on the clipboard.
		Chat text = pick(0, 0);
		assertEquals(text.getContent(), clip.getText().toString());
		// A link row, type 14, refuses to be copied, shows a toast and leaves the clipboard empty.
		pick(14, 0);
		assertEquals("链接不能复制到剪贴板", ShadowToast.getTextOfLatestToast());
		assertEquals("", clip.getText().toString());

		// A type 20 row cannot be forwarded, and a toast says so instead of opening a picker.
		pick(20, 2);
		assertEquals("不能转发", ShadowToast.getTextOfLatestToast());
		// Forwarding a text row opens the conversation picker with the chat as the serializable
		// refChat extra.
		pick(0, 2);
		Intent forward = shadowOf(act).getNextStartedActivity();
		assertEquals(DialogRefSelectConvActivity.class.getName(), forward.getComponent().getClassName());
		assertEquals(text.getContent(), ((Chat) forward.getSerializableExtra("refChat")).getContent());

		// Deleting removes one row of the four, which the test waits on as the delete completes.
		pick(0, 1);
		StandIn.idleUntil(() -> rows().getCount() == 3);

		// forwarding: the chosen conversation gets the chat and shows it as its last text
		ChatOperationUtil.httpQueryCons(act, "1001");
		// The picker lists conversations from the database, so the three must be stored before it
		// opens.
		StandIn.idleUntil(() -> DBHelper.getInstance(act).getConversationDao().countOf() == 3);
		final DialogRefSelectConvActivity select = Robolectric
				.buildActivity(DialogRefSelectConvActivity.class, forward).setup().get();
		// The picker's list is the first child of its content view.
		ListView convs = (ListView) ((ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("李华", convs.getAdapter().getItem(1));
		convs.performItemClick(null, 1, 1);
		// The picker finishes only after the forwarded chat has been stored, so the conversation
		// check below waits on that.
		StandIn.idleUntil(() -> select.isFinishing());
		assertEquals(text.getContent(), DBHelper.getInstance(act).getConversationDao().queryBuilder().where()
				.eq("targetId", "u:1002").queryForFirst().getMsgContent());
	}
}
