/*
 * Serializable holder for one contact entry: its id, name, content, type, an extra flag, a
 * permission list, and edit flags with a tip for when content cannot change. Identity is the id
 * alone.
 */
package com.minonix.iportal.app.contact;

import com.minonix.iportal.my.AttributesItem;

import java.io.Serializable;
import java.util.List;

/**
 * 联系人的一条联系方式（电话、邮箱、即时通讯）
 */
public class ContactSomeOneItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String content;
	private String name;
	private String type;
	private boolean extra;
	private List<AttributesItem> permission;
	private boolean canEdit;
	private boolean canUpdateShare;
	private boolean canUpdateContent;
	private String cannotUpdateContentTip;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isExtra() {
		return extra;
	}

	public void setExtra(boolean extra) {
		this.extra = extra;
	}

	public List<AttributesItem> getPermission() {
		return permission;
	}

	public void setPermission(List<AttributesItem> permission) {
		this.permission = permission;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public boolean isCanUpdateShare() {
		return canUpdateShare;
	}

	public void setCanUpdateShare(boolean canUpdateShare) {
		this.canUpdateShare = canUpdateShare;
	}

	public boolean isCanUpdateContent() {
		return canUpdateContent;
	}

	public void setCanUpdateContent(boolean canUpdateContent) {
		this.canUpdateContent = canUpdateContent;
	}

	public String getCannotUpdateContentTip() {
		return cannotUpdateContentTip;
	}

	public void setCannotUpdateContentTip(String cannotUpdateContentTip) {
		this.cannotUpdateContentTip = cannotUpdateContentTip;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ContactSomeOneItem))
			return false;
		String otherId = ((ContactSomeOneItem) o).id;
		// Two items with the same id are equal whatever their other fields hold, and two null ids
		// are equal too. For example, id "5" with content A equals id "5" with content B, so list
		// and set lookups treat them as one.
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		// Hashes the id alone, or 0 for null, matching equals so that equal items land in the same
		// hash bucket.
		return id == null ? 0 : id.hashCode();
	}
}
