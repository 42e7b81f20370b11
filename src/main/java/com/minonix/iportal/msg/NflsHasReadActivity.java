package com.minonix.iportal.msg;

import android.os.Bundle;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.view.SeuActionBarView;

/**
 * 消息盒子的已读消息：NflsHasReadFragment的宿主，extras targetId, targetName 作为它的参数
 */
public class NflsHasReadActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfls_has_read);
		initActionBar();
		if (savedInstanceState == null) {
			NflsHasReadFragment fragment = NflsHasReadFragment.newInstance();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.nfls_has_read_container, fragment).commit();
		}
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(getIntent().getStringExtra("targetName"), 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_my);
		SeuActionBarView mActionBarView = new SeuActionBarView(this, null);
		mActionBarView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, mActionBarView,
				getResources().getDrawable(R.drawable.actionbar_bg_my));
	}
}
