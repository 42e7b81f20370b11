/*
 * Links a user id to a department id in t_m_dept_user, with its own caller-assigned id, a sort
 * value, and two String columns, mtn and mtc. User carries fields of the same two names outside
 * its table.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_dept_user")
public class DepartmentUser {

	@DatabaseField(id = true)
	private long id;
	/**
	 * This is a plain long, not an ORMLite foreign object, so loading this row never loads the
	 * User.
	 */
	@DatabaseField
	private long userId;
	@DatabaseField
	private long deptId;
	@DatabaseField
	private int sort;
	@DatabaseField
	private String mtn;
	@DatabaseField
	private String mtc;

	public void setId(long id) {
		this.id = id;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getDeptId() {
		return deptId;
	}

	public void setDeptId(long deptId) {
		this.deptId = deptId;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getMtn() {
		return mtn;
	}

	public void setMtn(String mtn) {
		this.mtn = mtn;
	}

	public void setMtc(String mtc) {
		this.mtc = mtc;
	}
}
