/*
 * Maps table t_m_navigationrss through ORMLite with only a caller-assigned long primary key.
 */
package com.minonix.iportal.db.rss;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_navigationrss")
public class NavigationRss {

	@DatabaseField(id = true)
	private long id;
}
