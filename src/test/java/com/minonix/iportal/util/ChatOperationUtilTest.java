/*
 * Tests the static helpers of ChatOperationUtil against Chat and Conversation objects, the local
 * database and the StandIn server. The helpers chat and session build a message, or a server-side
 * conversation entry with a fixed sender, time and message id. The cases are tables of content
 * type, content, attributes and expected text. The same table feeds both getContentFromChat and
 * analysisConversations, so the two paths must give the same text. The last test uses the
 * logged-in user's database for the unread count, deletion and opening a box app.
 */
package com.minonix.iportal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.minonix.iportal.util.ChatOperationUtil.*;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.R;
import com.minonix.iportal.StandIn;
import com.minonix.iportal.app.HtmlAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.friend.MsgFriendsAddActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatOperationUtilTest {

	private Context ctx;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop();
	}

	/**
	 * Only the type and content are set; tests add ids, attributes or chatter fields where a
	 * helper reads them.
	 */
	private static Chat chat(int type, String content) {
		Chat chat = new Chat();
		chat.setContentType(type);
		chat.setContent(content);
		return chat;
	}

	/** A conversation as the server lists it, its last message coming from u:1002 李华. */
	private static JSONObject session(int type, String content, String attrs) throws Exception {
		JSONObject last = new JSONObject().put("inout", "0").put("fromUserId", "u:1002").put("fromName", "李华")
				.put("contentType", type + "").put("content", content).put("attributes", new JSONObject(attrs))
				.put("timeStamp", "1000").put("messageId", "m1");
		// The conversation wraps the message as lastMessage, which analysisConversations reads for
		// the content text.
		return new JSONObject().put("total", "2").put("lastMessage", last);
	}

	@Test
	public void resourceIdsAndTheirRefFormWhenForwarding() {
		// Each row holds the type, the content, the expected resource id and the expected
		// thumbnail id. For example, type 10 with pic.resId p1 and thumb.resId t1 gives p1 and t1.
		// Type 11 carries no thumb and gives "". Empty or plain-text content gives "" for both.
		String[][] cases = { { "10", "{\"pic\":{\"resId\":\"p1\"},\"thumb\":{\"resId\":\"t1\"}}", "p1", "t1" },
				{ "11", "{\"audio\":{\"resId\":\"a1\"}}", "a1", "" },
				{ "12", "{\"file\":{\"resId\":\"f1\",\"name\":\"a.doc\"},\"thumb\":{\"resId\":\"t2\"}}", "f1", "t2" },
				{ "10", "{}", "", "" }, { "0", "你好", "", "" } };
		for (String[] c : cases) {
			int type = Integer.parseInt(c[0]);
			assertEquals(c[2], getResId(chat(type, c[1])));
			assertEquals(c[3], getThumbResId(chat(type, c[1])));
			// refChat builds a forwarded copy from the raw content. The setters then show which
			// types keep a resource id (type 10 and above) and which also keep a thumbnail (10 and
			// 12).
			Chat ref = refChat(ctx, c[1], type);
			setResId(ref, "ref:m1:r");
			setThumbResId(ref, "ref:m1:t");
			setResId(ref, ""); // an empty id changes nothing
			// Type 10 with "{}" content still takes "ref:m1:r", so setting an id does not need the
			// original content to have held one.
			assertEquals(type >= 10 ? "ref:m1:r" : "", getResId(ref));
			assertEquals(type == 10 || type == 12 ? "ref:m1:t" : "", getThumbResId(ref));
		}
	}

	@Test
	public void contentTextOfEachTypeFromChatsAndServerList() throws Exception {
		String photo = ctx.getString(R.string.chat_content_type_photo);
		String sound = ctx.getString(R.string.chat_content_type_sound);
		String tip = ctx.getString(R.string.tip_friend_already_system);
		// These attributes make a type 0 message read as the friend-verify tip instead of its own
		// content "x".
		String agree = "{\"sys_subtype\":\"im_friendVerify\",\"sys_friendVerify_command\":\"agree\"}";
		// Fallbacks to note: type 16 with no articles gives the news string. Type 14 with an empty
		// title shows the href after the link prefix. Type 13 with the name "位置分享" shows the
		// location prefix alone.
		Object[][] cases = { { 0, "你好", "{}", "你好" }, { 0, "x", agree, tip }, { 1, "{}", "{}", photo },
				{ 10, "{}", "{}", photo }, { 4, "{}", "{}", sound }, { 11, "{}", "{}", sound }, { 7, "", "{}", tip },
				{ 12, "{}", "{}", ctx.getString(R.string.chat_content_type_file) },
				{ 16, "{\"articles\":[{\"title\":\"开学通知\"}]}", "{}", "开学通知" },
				{ 16, "{\"articles\":[]}", "{}", ctx.getString(R.string.chat_content_type_news) },
				{ 20, "{\"text\":\"期中考试\"}", "{}", "期中考试" }, { 13, "{\"name\":\"学校\"}", "{}", "[位置]学校" },
				{ 13, "{\"name\":\"位置分享\"}", "{}", "[位置]" },
				{ 14, "{\"title\":\"成绩\",\"href\":\"http://a\"}", "{}", "[链接]成绩" },
				{ 14, "{\"title\":\"\",\"href\":\"http://a\"}", "{}", "[链接]http://a" } };
		JSONArray list = new JSONArray();
		for (Object[] c : cases) {
			Chat chat = chat((Integer) c[0], (String) c[1]);
			chat.setAttributes((String) c[2]);
			assertEquals(c[3], getContentFromChat(ctx, chat));
			// One conversation is added per case, in the same order, so convs.get(i) matches
			// cases[i] in the loop below.
			list.put(session((Integer) c[0], (String) c[1], (String) c[2]));
		}
		// a group's last message names its speaker; a muted conversation is marked
		list.put(session(0, "开会", "{\"sys_groupMsg_speakerName\":\"王老师\",\"im_mute\":1}").put("isGroupBox", 1));
		// The list ends with the group entry added after the cases, so convs has cases.length + 1
		// items.
		List<Conversation> convs = analysisConversations(ctx, list);
		for (int i = 0; i < cases.length; i++) {
			assertEquals(cases[i][3], convs.get(i).getMsgContent());
		}
		// The first case has no im_mute attribute, so its conversation is not marked muted.
		assertFalse(checkTroubleFree(convs.get(0)));
		Conversation group = convs.get(cases.length);
		// The speaker name from the attributes is put in front of the content as "name: content".
		assertEquals("王老师: 开会", group.getMsgContent());
		assertEquals(1, group.getIsGroupBox());
		assertTrue(checkTroubleFree(group));
		Chat muted = chat(0, "x");
		muted.setAttributes("{\"im_mute\":1}");
		// checkTroubleFree is also called with a Chat, and im_mute 1 in a message's attributes
		// marks it muted too.
		assertTrue(checkTroubleFree(muted));
	}

	@Test
	public void atUserIdsAndTheTipShowingThem() {
		String text = "<at uid=\"1002\" uxid=\"9002\" name=\"李华\"/>你好[微笑]<at uid=\"1003\" uxid=\"9003\" name=\"王芳\"/>";
		// Each at tag gives its uid with a "u:" prefix, joined by commas in text order; text
		// without tags gives "".
		assertEquals("u:1002,u:1003", getAtUserIds(text));
		assertEquals("", getAtUserIds("你好"));
		Chat group = chat(0, text);
		group.setChatterName("家长群");
		group.setAttributes("{\"sys_groupMsg_speakerName\":\"李华\"}");
		CharSequence tip = getOtherMsgTip(ctx, group);
		// The tip is chatter name, "-", speaker, " : ", then the text with each at tag replaced by
		// "@" and its name. The bracketed token stays in the text and carries the one ImageSpan
		// counted next.
		assertEquals("家长群-李华 : @李华你好[微笑]@王芳", tip.toString());
		assertEquals(1, ((Spanned) tip).getSpans(0, tip.length(), ImageSpan.class).length);
	}

	@Test
	public void unreadCountDeletingAndOpeningABoxApp() throws Exception {
		StandIn.loginAs("13900000001");
		DBHelper db = DBHelper.getInstance(ctx);
		Dao<Conversation, Long> convDao = db.getConversationDao();
		// Read before the rows are added, so the check below holds whatever conversations the
		// login has already stored.
		long before = localQueryConvCount(ctx);
		// mine unread and not muted, mine muted, someone else's
		for (int i = 0; i < 3; i++) {
			Conversation conv = new Conversation();
			conv.setId(900 + i);
			// Ids 900 to 902: the first two belong to u:1001 (unread, then muted), the third to
			// u:1005.
			conv.setUserId(i < 2 ? "u:1001" : "u:1005");
			conv.setTargetId("u:" + (2000 + i));
			conv.setUnReadCount(2);
			conv.setIsTroubleFree(i == 1 ? 1 : 0);
			convDao.create(conv);
		}
		// The count grows by exactly 2 for the three rows, each of which has an unread count of 2.
		assertEquals(before + 2, localQueryConvCount(ctx));

		Dao<Chat, String> chatDao = db.getChatDao();
		for (String id : new String[] { "d1", "d2", "d3" }) {
			Chat c = chat(0, id);
			c.setId(id);
			chatDao.create(c);
		}
		// A one-element array lets the lambda record that the delete has finished, since a
		// captured local must be effectively final.
		final boolean[] done = { false };
		// The empty entry between the commas removes nothing; d1 and d2 are deleted from the local
		// chat table and d3 stays.
		deleteMsgFromNet(ctx, "d1,,d2", "u:1001", () -> done[0] = true);
		StandIn.idleUntil(() -> done[0]);
		assertNull(chatDao.queryForId("d1"));
		assertNull(chatDao.queryForId("d2"));
		assertNotNull(chatDao.queryForId("d3"));

		// openAppMsg caches the box's app and needs it installed
		MsgFriendsAddActivity act = Robolectric.setupActivity(MsgFriendsAddActivity.class);
		Chat chat = chat(0, "x");
		chat.setId("m1");
		chat.setChatterId("b:100");
		chat.setBusinessType(3);
		// With no message component stored, this call shows the not-installed toast. It also saves
		// the package name under the id 100 taken from chatterId "b:100", and adds 100 to the
		// comma-wrapped id list.
		openAppMsg(act, chat);
		StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("相应应用未安装", ShadowToast.getTextOfLatestToast());
		PreferenceUtil prefs = PreferenceUtil.getInstance(act);
		assertEquals("com.minonix.app.notice", prefs.queryPersistSysString("APP_PACKAGE_NAME_100"));
		assertEquals(",100,", prefs.queryPersistSysString("APP_PACKAGE_NAME_ID"));

		// a component for the box's business type, but the app is not installed
		MessageComponent component = new MessageComponent();
		component.setAppPackageName("com.minonix.app.notice");
		component.setBizType(3);
		component.setEntrance("http://a/notice");
		db.getMsgComponentDao().create(component);
		MicroApp app = new MicroApp();
		app.setPackageName("com.minonix.app.notice");
		db.getMicroAppDao().create(app);
		// Clearing the toasts makes sure the toast checked next comes from this second call.
		ShadowToast.reset();
		openAppMsg(act, chat);
		assertEquals("相应应用未安装", ShadowToast.getTextOfLatestToast());

		app.setState(1);
		db.getMicroAppDao().update(app);
		// With the app's state at 1, the call starts HtmlAppActivity at once, with no wait. Its
		// appUrl is the component's entrance followed by a query that carries the message id m1.
		openAppMsg(act, chat);
		Intent opened = shadowOf(act).getNextStartedActivity();
		assertEquals(HtmlAppActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getStringExtra("appUrl").startsWith("http://a/notice?"));
		assertTrue(opened.getStringExtra("appUrl").contains("iportal.im.imid=m1"));
	}
}
