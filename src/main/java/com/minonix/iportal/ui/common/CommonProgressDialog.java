/*
 * Builds and shows progress dialogs that ignore touches outside them; the caller keeps the
 * returned dialog in order to dismiss it.
 */
package com.minonix.iportal.ui.common;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialogs: each is shown and returned.
 */
public class CommonProgressDialog {

	/** Shows the login dialog, reusing the given one when there is one. */
	public static ProgressDialog createLoginProgressDialog(Context ctx, ProgressDialog dialog) {
		// A reused dialog keeps its earlier message and settings and is simply shown again.
		if (dialog == null) {
			dialog = new ProgressDialog(ctx);
			dialog.setMessage("正在登录...");
			dialog.setCanceledOnTouchOutside(false);
		}
		dialog.show();
		return dialog;
	}

	/** Shows a dialog with the given message, or a plain waiting text when it is null. */
	public static ProgressDialog createCommonProgressDialog(Context ctx, String message) {
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setMessage(message == null ? "请稍候..." : message);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}
}
