/*
 * Maps table t_m_rankapp through ORMLite with only a caller-assigned long primary key.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_rankapp")
public class RankApp {

	@DatabaseField(id = true)
	private long id;
}
