/*
 * Maps table t_m_albumpicture through ORMLite; its only column is a caller-assigned long primary
 * key.
 */
package com.minonix.iportal.db.msg.group;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_albumpicture")
public class AlbumPicture {

	@DatabaseField(id = true)
	private long id;
}
