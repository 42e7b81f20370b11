/*
 * Immutable pair built by Chat.getChatLink, where both values default to empty strings rather than
 * null.
 */
package com.minonix.iportal.db.msg.content;

/**
 * 链接消息的内容
 */
public class ChatLink {

	private String title;
	private String href;

	public ChatLink(String title, String href) {
		this.title = title;
		this.href = href;
	}

	public String getTitle() {
		return title;
	}

	public String getHref() {
		return href;
	}
}
