/*
 * ORMLite row for table t_m_msgcomponent, keyed by the server's component id and tied to its app
 * by package name. DefaultAppInstallActivity fills every column from the default app list.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 消息盒子的业务类型对应到应用内的入口
 */
@DatabaseTable(tableName = "t_m_msgcomponent")
public class MessageComponent {

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String appPackageName;
	@DatabaseField
	private int bizType;
	@DatabaseField
	private String entrance;
	/**
	 * hideActionbar and orientation hold the server's int codes as given. They are 0 when the
	 * server left them out, because DefaultAppInstallActivity reads them with optInt.
	 */
	@DatabaseField
	private int hideActionbar;
	@DatabaseField
	private int orientation;

	public void setId(long id) {
		this.id = id;
	}

	public void setAppPackageName(String appPackageName) {
		this.appPackageName = appPackageName;
	}

	public void setBizType(int bizType) {
		this.bizType = bizType;
	}

	public String getEntrance() {
		return entrance;
	}

	public void setEntrance(String entrance) {
		this.entrance = entrance;
	}

	public int getHideActionbar() {
		return hideActionbar;
	}

	public void setHideActionbar(int hideActionbar) {
		this.hideActionbar = hideActionbar;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
}
