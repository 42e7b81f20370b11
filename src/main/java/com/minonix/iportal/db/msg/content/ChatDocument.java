/*
 * Groups the file and thumbnail that Chat.getChatDocument reads from the message JSON. Either may
 * be null when the JSON lacks that sub-object, and setChatDocument then skips it.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;

/**
 * 文件消息的内容: 文件与缩略图
 */
public class ChatDocument {

	private ChatFile file;
	private ChatThumb thumb;

	public ChatFile getFile() {
		return file;
	}

	public void setFile(ChatFile file) {
		this.file = file;
	}

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}
}
