/*
 * Groups the picture and thumbnail that Chat.getChatPhoto reads. Either may be null when the JSON
 * lacks that sub-object, and setChatPhoto then skips it.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;

/**
 * 图片消息的内容: 原图与缩略图
 */
public class ChatPhoto {

	private ChatPic pic;
	private ChatThumb thumb;

	public ChatPic getPic() {
		return pic;
	}

	public void setPic(ChatPic pic) {
		this.pic = pic;
	}

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}
}
