/*
 * Maps table t_m_errorlog through ORMLite with only a caller-assigned long primary key.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_errorlog")
public class ErrorLog {

	@DatabaseField(id = true)
	private long id;
}
