/*
 * Immutable name filled by Chat.getChatPosition, which substitutes a fixed label when the name is
 * empty.
 */
package com.minonix.iportal.db.msg.content;

/**
 * 位置消息的内容
 */
public class ChatPosition {

	private String name;

	public ChatPosition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
