/*
 * Holds a message address as a type and a path, built from parts or parsed from and printed as
 * "type:id".
 */
package com.minonix.iportal.service.xmpp;

/**
 * 消息地址，形如 "type:id"（u:用户, g:群组, b:消息盒子）。
 */
public class Address {
	private String type;
	private String path;

	public Address(String type, String id) {
		this.type = type;
		this.path = id;
	}

	public Address(String address) {
		int i = address.indexOf(':');
		// Without a colon, i is -1, so the type is empty and substring(0) makes the whole string
		// the path; "g:12" gives type "g" and path "12", while "abc" prints back as ":abc".
		type = i < 0 ? "" : address.substring(0, i);
		path = address.substring(i + 1);
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return type + ":" + path;
	}
}
