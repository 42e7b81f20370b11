/*
 * Carries one public String, set in the constructor, through the event bus.
 */
package com.minonix.iportal.events;

/**
 * 通讯录下载结束. msg 为 "ok" 或 "error"
 */
public class ContactInitCompleteEvent {

	public String msg;

	public ContactInitCompleteEvent(String msg) {
		this.msg = msg;
	}
}
