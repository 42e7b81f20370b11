package com.minonix.iportal.db.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.minonix.iportal.util.ChatOperationUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	private static Chat chat(int type, String content) {
		Chat chat = new Chat();
		chat.setContentType(type);
		chat.setContent(content);
		return chat;
	}

	@Test
	public void attributesGiveTheImValues() {
		Chat chat = new Chat();
		chat.setAttributes("{\"sys_groupMsg_speakerId\":\"u:1002\",\"sys_groupMsg_speakerName\":\"李华\",\"im_mute\":1,"
				+ "\"sys_subtype\":\"im_friendVerify\",\"sys_friendVerify_command\":\"agree\","
				+ "\"im_linkUrl\":\"http://h/p\",\"ucp_sendMsgId\":\"77\"}");
		assertEquals("u:1002", chat.getImSpeakerId());
		assertEquals("李华", chat.getImSpeakerName());
		assertTrue(ChatOperationUtil.checkTroubleFree(chat));
		assertEquals("77", chat.getImAttrbutes("ucp_sendMsgId"));
		assertEquals("http://h/p", chat.getImLinkUrl());
		// A text message of an agreed friend request reads as the system tip.
		Chat text = chat(0, "hi");
		text.setAttributes("{\"sys_subtype\":\"im_friendVerify\",\"sys_friendVerify_command\":\"agree\"}");
		assertEquals("我们已经是好友了，现在可以开始聊天了", ChatOperationUtil.getContentFromChat(ctx, text));
		chat.setImLinkUrl("");
		assertEquals("", chat.getImLinkUrl());
	}

	@Test
	public void missingOrBrokenAttributesGiveEmptyValues() {
		for (String attributes : new String[] { null, "not json" }) {
			Chat chat = new Chat();
			chat.setAttributes(attributes);
			assertEquals("", chat.getImSpeakerName());
			assertEquals("", chat.getImSysSubtype());
			assertEquals("", chat.getImFriendVerifyCommand());
			assertEquals("", chat.getImLinkUrl());
			assertEquals(0, chat.getImMute());
		}
	}

	@Test
	public void resourceIdsAreReadAndWrittenBackIntoTheContent() throws Exception {
		Chat photo = chat(10, "{\"pic\":{\"resId\":\"p1\"},\"thumb\":{\"resId\":\"t1\"}}");
		assertEquals("p1", ChatOperationUtil.getResId(photo));
		assertEquals("t1", ChatOperationUtil.getThumbResId(photo));

		Chat doc = chat(12, "{\"file\":{\"resId\":\"f1\",\"name\":\"a.doc\"}}");
		assertNull(doc.getChatDocument().getThumb());
		ChatOperationUtil.setResId(doc, "ref:9:f1");
		ChatOperationUtil.setThumbResId(doc, "t2");
		JSONObject content = new JSONObject(doc.getContent());
		assertEquals("ref:9:f1", content.getJSONObject("file").getString("resId"));
		assertEquals("a.doc", content.getJSONObject("file").getString("name"));
		assertEquals("t2", doc.getChatDocument().getThumb().getResId());

		Chat sound = chat(11, "");
		assertEquals("", ChatOperationUtil.getResId(sound));
		ChatOperationUtil.setResId(sound, "s1");
		assertEquals("s1", sound.getChatSound().getAudio().getResId());
	}

	@Test
	public void viewsOfNewsMixPositionAndLink() {
		assertEquals("开学通知", ChatOperationUtil.getContentFromChat(ctx,
				chat(16, "{\"articles\":[{\"title\":\"开学通知\",\"url\":\"http://h/1\"},{\"title\":\"b\"}]}")));
		assertEquals("[新闻]", ChatOperationUtil.getContentFromChat(ctx, chat(16, "{\"articles\":[]}")));
		assertEquals("图文", ChatOperationUtil.getContentFromChat(ctx, chat(20, "{\"text\":\"图文\"}")));
		assertEquals("[位置]", ChatOperationUtil.getContentFromChat(ctx, chat(13, "{\"lat\":\"1\",\"lng\":\"2\"}")));
		assertEquals("[位置]学校", ChatOperationUtil.getContentFromChat(ctx, chat(13, "{\"name\":\"学校\"}")));
		assertEquals("[链接]标题", ChatOperationUtil.getContentFromChat(ctx,
				chat(14, "{\"title\":\"标题\",\"href\":\"http://h/2\"}")));
		assertEquals("[链接]http://h/2", ChatOperationUtil.getContentFromChat(ctx, chat(14, "{\"href\":\"http://h/2\"}")));
	}
}
