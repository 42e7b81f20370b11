/*
 * Hosts NflsHasReadFragment under an action bar titled with the targetName extra, and hands the
 * fragment every launch extra as its arguments.
 */
package com.minonix.iportal.msg;

import android.os.Bundle;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.my.UpdateSelfInfoActivity;

/**
 * 消息盒子的已读消息：NflsHasReadFragment的宿主，extras targetId, targetName 作为它的参数
 */
public class NflsHasReadActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfls_has_read);
		UpdateSelfInfoActivity.initActionBar(this, getIntent().getStringExtra("targetName"), backListener, null, null);
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			NflsHasReadFragment fragment = NflsHasReadFragment.newInstance();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.nfls_has_read_container, fragment).commit();
		}
	}
}
