/*
 * Plain holder for the user id, activation flag, photo flag and sex that decide how a user's
 * avatar is shown; it makes no checks of its own.
 */
package com.minonix.iportal.util;

/**
 * 头像显示所需的用户状态
 */
public class ShowHeadResult {
	private long userId;
	private boolean activated;
	private boolean hasPhoto;
	private String sex;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}
}
