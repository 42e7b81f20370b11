/*
 * Immutable title of one article, which Chat.getChatNews sets to an empty string when missing.
 */
package com.minonix.iportal.db.msg.content.obj;

/**
 * 新闻消息中的一篇文章
 */
public class ChatArticle {

	private String title;

	public ChatArticle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
