/*
 * Maps a t_m_group row through ORMLite with a caller-assigned id, a name, a sort value and two
 * boolean flags. It has setters only, so values reach the table through ORMLite's field access.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_group")
public class Group {

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private int sort;
	@DatabaseField
	private boolean blackList;
	@DatabaseField
	private boolean system;

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setBlackList(boolean blackList) {
		this.blackList = blackList;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}
}
