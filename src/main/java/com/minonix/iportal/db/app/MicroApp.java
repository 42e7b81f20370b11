/*
 * Maps one row of the t_m_microapp table through ORMLite, where each annotated field becomes a
 * column. Setters copy values in with no checks. One extra map field lives only in memory and is
 * never written to the table.
 */
package com.minonix.iportal.db.app;

import java.util.Map;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_microapp")
public class MicroApp {

	/**
	 * This is the primary key set by the caller. ORMLite does not generate it, so setId must run
	 * before the row is created.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String packageName;
	@DatabaseField
	private String mainUrl;
	// 0 未安装
	@DatabaseField
	private int state;
	@DatabaseField
	private int hideActionbar;
	@DatabaseField
	private int orientation;
	// 打开消息时带给应用的参数, 不入库
	private Map<String, String> chatParams;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setHideActionbar(int hideActionbar) {
		this.hideActionbar = hideActionbar;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * An app read back from the table returns null here until setChatParams is called, because the
	 * field has no column.
	 */
	public Map<String, String> getChatParams() {
		return chatParams;
	}

	public void setChatParams(Map<String, String> chatParams) {
		this.chatParams = chatParams;
	}
}
