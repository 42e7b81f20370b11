/*
 * Holds the article list that Chat.getChatNews builds; there the list is never null, though it may
 * be empty.
 */
package com.minonix.iportal.db.msg.content;

import java.util.List;

import com.minonix.iportal.db.msg.content.obj.ChatArticle;

/**
 * 新闻消息的内容
 */
public class ChatNews {

	private List<ChatArticle> articles;

	public ChatNews(List<ChatArticle> articles) {
		this.articles = articles;
	}

	public List<ChatArticle> getArticles() {
		return articles;
	}
}
