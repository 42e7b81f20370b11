package com.minonix.iportal.db.msg.content.obj;

public class ChatFile {

	private String resId = "";

	public ChatFile() {
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}
}
