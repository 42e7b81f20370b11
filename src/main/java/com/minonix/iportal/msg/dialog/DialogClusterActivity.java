/*
 * Reuses the one-to-one chat screen with isGroup returning true, so rows show speaker names.
 */
package com.minonix.iportal.msg.dialog;

/**
 * 群聊：与单聊相同，来信显示发言人
 */
public class DialogClusterActivity extends DialogPersonActivity {

	@Override
	protected boolean isGroup() {
		return true;
	}
}
