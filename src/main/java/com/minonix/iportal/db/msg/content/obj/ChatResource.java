/*
 * Base type for the pic, thumb, audio and file subclasses. It lets Chat read and write their resId
 * through one generic helper.
 */
package com.minonix.iportal.db.msg.content.obj;

/**
 * 消息内容中的一个资源 (原图, 语音, 文件, 缩略图), 以 resId 指向服务器上的文件; 未设置时为 ""
 */
public class ChatResource {

	private String resId = "";

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}
}
