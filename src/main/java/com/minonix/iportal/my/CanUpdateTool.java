/*
 * Immutable holder of three values fixed at construction for one attribute: whether its content
 * may change, whether its visibility may change, and the tip shown when content may not.
 */
package com.minonix.iportal.my;

/**
 * 某一属性能否修改内容、能否修改公开范围，以及不能修改内容时的提示。
 */
public class CanUpdateTool {
	private boolean canUpdateContent;
	private boolean canUpdateShare;
	private String cannotUpdateContentTip;

	public CanUpdateTool(boolean canUpdateContent, boolean canUpdateShare, String cannotUpdateContentTip) {
		this.canUpdateContent = canUpdateContent;
		this.canUpdateShare = canUpdateShare;
		this.cannotUpdateContentTip = cannotUpdateContentTip;
	}

	public boolean isCanUpdateContent() {
		return canUpdateContent;
	}

	public boolean isCanUpdateShare() {
		return canUpdateShare;
	}

	public String getCannotUpdateContentTip() {
		return cannotUpdateContentTip;
	}
}
