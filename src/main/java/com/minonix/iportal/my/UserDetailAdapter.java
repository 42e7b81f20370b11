/*
 * Extends the contact-entry list adapter so that each row also shows a share-scope icon and an
 * edit arrow, which is visible only when the item is editable. UpdateSelfInfoActivity uses
 * shareIcon as well, so both screens show the same icon for the same permission list.
 */
package com.minonix.iportal.my;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneAdapter;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.util.SeuMobileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人信息中电话、邮箱、即时通讯的列表：名称、内容、公开范围图标，可编辑时显示箭头
 */
public class UserDetailAdapter extends ContactSomeOneAdapter {

	public UserDetailAdapter(Context context, ArrayList<ContactSomeOneItem> list) {
		super(context, list, R.layout.item_my_userdetail);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates or reuses the row and fills in name and content; only the two
		// extra views are set here.
		convertView = super.getView(position, convertView, parent);
		ContactSomeOneItem item = (ContactSomeOneItem) getItem(position);
		((ImageView) convertView.findViewById(R.id.my_detail_share)).setImageResource(shareIcon(item.getPermission()));
		convertView.findViewById(R.id.my_detail_arrow).setVisibility(item.isCanEdit() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	/** 不公开、完全公开、部分公开各自的图标 */
	static int shareIcon(List<AttributesItem> permission) {
		String priviledge = SeuMobileUtil.getAttributePriviledge(permission);
		if ("完全公开".equals(priviledge)) {
			return R.drawable.limit_totally_open;
		}
		// Any text other than the two exact strings, such as a partial scope, gets the some-open
		// icon.
		return "不公开".equals(priviledge) ? R.drawable.limit_totally_close : R.drawable.limit_some_open;
	}
}
