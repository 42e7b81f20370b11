/*
 * Screen for adding friends; it only titles the action bar and sets no content view.
 */
package com.minonix.iportal.msg.friend;

import android.os.Bundle;

import com.minonix.iportal.BaseActivity;

/**
 * 添加好友
 */
public class MsgFriendsAddActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("添加好友");
	}
}
