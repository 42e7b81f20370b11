/*
 * Immutable wrapper for the text that Chat.getChatMix extracts and ItemDialogMixLayout displays.
 */
package com.minonix.iportal.db.msg.content;

/**
 * 图文混排消息的内容
 */
public class ChatMix {

	private String textContent;

	public ChatMix(String textContent) {
		this.textContent = textContent;
	}

	public String getTextContent() {
		return textContent;
	}
}
