package com.minonix.iportal.db.msg.content.obj;

public class ChatThumb {

	private String resId = "";

	public ChatThumb() {
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}
}
