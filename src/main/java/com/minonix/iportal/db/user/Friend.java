/*
 * Maps a t_m_friend row through ORMLite. Only sex has a setter, so userId and the two flags reach
 * the object only when ORMLite fills the fields from the table.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_friend")
public class Friend {

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long userId;
	@DatabaseField
	private String sex;
	@DatabaseField
	private boolean isActivated;
	@DatabaseField
	private boolean hasPhoto;

	public long getUserId() {
		return userId;
	}

	public boolean isActivated() {
		return isActivated;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}
}
