/*
 * Maps a t_m_component row through ORMLite, covering the id, name, type, state, main URL and sort
 * value. The class has setters only, so values reach the table through ORMLite's field access and
 * are never read back through this class.
 */
package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_component")
public class Component {

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private int type;
	@DatabaseField
	private int state;
	@DatabaseField
	private String mainUrl;
	@DatabaseField
	private int sort;

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
