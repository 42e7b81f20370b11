package com.minonix.iportal.db.msg.content.obj;

public class ChatPic {

	private String resId = "";

	public ChatPic() {
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}
}
