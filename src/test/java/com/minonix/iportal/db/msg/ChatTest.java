/*
 * Checks how Chat reads its attributes and typed content and how ChatOperationUtil writes resource
 * ids back into that content. Chats are built bare through setters. No server or database is
 * involved, so each test runs on its own.
 */
package com.minonix.iportal.db.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.minonix.iportal.util.ChatOperationUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chat's reading of its attributes and contents. The text each content type shows is tested with
 * ChatOperationUtil.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * The content type number chooses which typed view, such as getChatDocument, getChatSound or
	 * getChatMix, parses the content string.
	 */
	private static Chat chat(int type, String content) {
		Chat chat = new Chat();
		chat.setContentType(type);
		chat.setContent(content);
		return chat;
	}

	@Test
	public void attributesGiveTheImValuesOrEmptyOnes() {
		Chat chat = new Chat();
		// The attribute JSON carries every key the getters read, so one chat covers them all;
		// ucp_sendMsgId has no getter of its own and goes through getImAttribute.
		chat.setAttributes("{\"sys_groupMsg_speakerId\":\"u:1002\",\"sys_groupMsg_speakerName\":\"李华\",\"im_mute\":1,"
				+ "\"sys_subtype\":\"im_friendVerify\",\"sys_friendVerify_command\":\"agree\","
				+ "\"im_linkUrl\":\"http://h/p\",\"ucp_sendMsgId\":\"77\"}");
		assertEquals("u:1002", chat.getImSpeakerId());
		assertEquals("李华", chat.getImSpeakerName());
		assertEquals(1, chat.getImMute());
		assertEquals("im_friendVerify", chat.getImSysSubtype());
		assertEquals("agree", chat.getImFriendVerifyCommand());
		assertEquals("77", chat.getImAttribute("ucp_sendMsgId"));
		assertEquals("http://h/p", chat.getImLinkUrl());
		// a link set on the chat wins over the attribute
		chat.setImLinkUrl("");
		// Even an empty link set directly is returned instead of the attribute's URL, so an
		// explicit value is preferred whenever one was set.
		assertEquals("", chat.getImLinkUrl());

		// Both missing and unparsable attributes must yield empty strings and a mute of 0 rather
		// than throwing or returning null.
		for (String attributes : new String[] { null, "not json" }) {
			chat = new Chat();
			chat.setAttributes(attributes);
			assertEquals("", chat.getImSpeakerName());
			assertEquals("", chat.getImSysSubtype());
			assertEquals("", chat.getImFriendVerifyCommand());
			assertEquals("", chat.getImLinkUrl());
			assertEquals(0, chat.getImMute());
		}
	}

	@Test
	public void resourceIdsAreWrittenBackIntoTheContent() throws Exception {
		// Type 12 reads the content as a document whose file object holds resId and name, and it
		// has no thumb until one is set.
		Chat doc = chat(12, "{\"file\":{\"resId\":\"f1\",\"name\":\"a.doc\"}}");
		assertNull(doc.getChatDocument().getThumb());
		// setResId replaces only resId inside the file object and keeps name, and setThumbResId
		// adds a thumb object, as the reparsed content shows.
		ChatOperationUtil.setResId(doc, "ref:9:f1");
		ChatOperationUtil.setThumbResId(doc, "t2");
		JSONObject content = new JSONObject(doc.getContent());
		assertEquals("ref:9:f1", content.getJSONObject("file").getString("resId"));
		assertEquals("a.doc", content.getJSONObject("file").getString("name"));
		assertEquals("t2", content.getJSONObject("thumb").getString("resId"));

		// A type 11 chat with empty content has no audio, and setResId creates the audio part
		// holding the new id.
		Chat sound = chat(11, "");
		assertNull(sound.getChatSound().getAudio());
		ChatOperationUtil.setResId(sound, "s1");
		assertEquals("s1", sound.getChatSound().getAudio().getResId());
	}

	@Test
	public void plainTextIsTheMixTextAndAPositionWithoutNameIsShared() {
		// a box lists its text messages through the mix view
		assertEquals("今天放假", chat(0, "今天放假").getChatMix().getTextContent());
		// A type 13 position given only lat and lng gets a default name instead of null.
		assertEquals("位置分享", chat(13, "{\"lat\":\"1\",\"lng\":\"2\"}").getChatPosition().getName());
	}
}
