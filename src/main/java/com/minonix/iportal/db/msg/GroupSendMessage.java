/*
 * Maps table t_m_groupsendmessage through ORMLite; its only column is a caller-assigned long
 * primary key.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_groupsendmessage")
public class GroupSendMessage {

	@DatabaseField(id = true)
	private long id;
}
