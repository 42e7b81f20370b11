/*
 * Wraps either a department or a user so one list can hold both. The constructor that ran decides
 * which object the accessors read from, and getMtn gives null for department rows.
 */
package com.minonix.iportal.app.contact;

import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.User;

/**
 * 联系人列表的一行：一个部门或一个成员
 */
public class ContactItem {
	private Department dept;
	private User user;

	public ContactItem(Department dept) {
		this.dept = dept;
	}

	public ContactItem(User user) {
		this.user = user;
	}

	public boolean isDept() {
		return dept != null;
	}

	public Department convert2Department() {
		return dept;
	}

	public User convert2User() {
		return user;
	}

	public String getName() {
		return isDept() ? dept.getName() : user.getUserName();
	}

	public long getId() {
		return isDept() ? dept.getId() : user.getId();
	}

	public String getMtn() {
		return isDept() ? null : user.getMtn();
	}
}
