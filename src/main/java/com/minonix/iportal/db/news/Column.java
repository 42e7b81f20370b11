/*
 * Maps table t_m_column through ORMLite with only a caller-assigned long primary key.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_column")
public class Column {

	@DatabaseField(id = true)
	private long id;
}
