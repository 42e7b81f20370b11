/*
 * Serializable option with an id, a display name and a selected flag, passed between screens in
 * intent extras.
 */
package com.minonix.iportal.my;

import java.io.Serializable;

/**
 * 可见范围选项："p" 不公开，"a" 完全公开，其余为分享范围的 key
 */
public class AttributesItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private boolean select;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	/**
	 * Equality and hash depend on id alone, so List.contains finds a chosen option even when its
	 * name or selected flag differs.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AttributesItem)) {
			return false;
		}
		String otherId = ((AttributesItem) o).id;
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
