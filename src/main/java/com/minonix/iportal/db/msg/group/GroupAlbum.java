/*
 * Maps table t_m_groupalbum through ORMLite with only a caller-assigned long primary key.
 */
package com.minonix.iportal.db.msg.group;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_groupalbum")
public class GroupAlbum {

	@DatabaseField(id = true)
	private long id;
}
