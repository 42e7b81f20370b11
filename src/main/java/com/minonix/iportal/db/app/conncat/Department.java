/*
 * Maps a t_m_department row through ORMLite, with the id, name, sort value and parent department
 * id as columns. The id is assigned by the caller. It also carries a member list that is not a
 * column.
 */
package com.minonix.iportal.db.app.conncat;

import java.util.List;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.app.contact.ContactItem;

@DatabaseTable(tableName = "t_m_department")
public class Department {

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private int sort;
	@DatabaseField
	private long parentDeptId;
	// 部门下的成员, 只在通讯录页面填充
	private List<ContactItem> list;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setParentDeptId(long parentDeptId) {
		this.parentDeptId = parentDeptId;
	}

	/**
	 * A department read back from the table returns null here until setList runs, because the
	 * field is never stored.
	 */
	public List<ContactItem> getList() {
		return list;
	}

	public void setList(List<ContactItem> list) {
		this.list = list;
	}
}
