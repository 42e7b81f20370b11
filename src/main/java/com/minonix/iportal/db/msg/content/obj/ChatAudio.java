package com.minonix.iportal.db.msg.content.obj;

public class ChatAudio {

	private String resId = "";

	public ChatAudio() {
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}
}
