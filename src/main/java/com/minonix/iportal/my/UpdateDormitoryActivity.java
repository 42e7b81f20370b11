/*
 * Specialises UpdateSelfInfoActivity for the dormitory address by overriding three of its methods.
 * initIntent copies the current value and edit permissions from extras into inherited fields.
 * putParams adds the edited text under dormitory. resultIntent returns that text together with the
 * shares list.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.view.View;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;

import java.util.ArrayList;

/**
 * 修改宿舍地址及其公开范围，返回 "dormitoryContent" 和 "listPreviliege"
 */
public class UpdateDormitoryActivity extends UpdateSelfInfoActivity {

	@Override
	@SuppressWarnings("unchecked")
	protected void initIntent() {
		Intent intent = getIntent();
		title = getString(R.string.my_dormitory);
		findViewById(R.id.my_info_name_layout).setVisibility(View.GONE);
		valueView.setText(intent.getStringExtra("dormitoryContent"));
		valueView.setHint(title);
		// 与个性签名一致：未传入时内容和公开范围都可修改
		canUpdateContent = intent.getBooleanExtra("dormitoryCanUpdateContent", true);
		canUpdateShare = intent.getBooleanExtra("dormitoryCanUpdateShare", true);
		cannotUpdateTip = intent.getStringExtra("cannotUpdateDormitoryContentTip");
		// A missing extra leaves shares unchanged; the unchecked cast relies on the caller
		// supplying an ArrayList of AttributesItem.
		ArrayList<AttributesItem> list = (ArrayList<AttributesItem>) intent.getSerializableExtra("dormitoryPriviList");
		if (list != null) {
			shares.addAll(list);
		}
	}

	@Override
	protected void putParams(RequestParams params) {
		params.put("dormitory", valueView.getText().toString());
	}

	@Override
	protected Intent resultIntent() {
		Intent intent = new Intent();
		intent.putExtra("dormitoryContent", valueView.getText().toString());
		intent.putExtra("listPreviliege", shares);
		return intent;
	}
}
