package com.minonix.iportal.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneItem;
import com.minonix.iportal.util.SeuMobileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人信息中电话、邮箱、即时通讯的列表：名称、内容、公开范围图标，可编辑时显示箭头
 */
public class UsreDetailAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<ContactSomeOneItem> list;

	public UsreDetailAdapter(Context context, ArrayList<ContactSomeOneItem> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_my_userdetail, parent, false);
		}
		ContactSomeOneItem item = list.get(position);
		((TextView) convertView.findViewById(R.id.my_detail_name)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.my_detail_content)).setText(item.getContent());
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
		return "不公开".equals(priviledge) ? R.drawable.limit_totally_close : R.drawable.limit_some_open;
	}
}
