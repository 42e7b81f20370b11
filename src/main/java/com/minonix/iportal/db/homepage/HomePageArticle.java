/*
 * Maps table t_m_hparticle through ORMLite; its only column is a caller-assigned long primary key.
 */
package com.minonix.iportal.db.homepage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_hparticle")
public class HomePageArticle {

	@DatabaseField(id = true)
	private long id;
}
