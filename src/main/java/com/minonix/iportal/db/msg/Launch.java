/*
 * Plain in-memory holder of a name and an int logo, not mapped to any table.
 */
package com.minonix.iportal.db.msg;

/**
 * 消息页弹出菜单中的一项
 */
public class Launch {

	private String name;
	private int logo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLogo() {
		return logo;
	}

	public void setLogo(int logo) {
		this.logo = logo;
	}
}
