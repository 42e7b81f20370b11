package com.minonix.iportal.app.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minonix.iportal.R;

import java.util.ArrayList;

/**
 * 联系人详情中的电话、邮箱、即时通讯列表：每行名称与内容
 */
public class ContactSomeOneAdapter extends BaseAdapter {
	private Context ctx;
	private ArrayList<ContactSomeOneItem> list;

	public ContactSomeOneAdapter(Context ctx, ArrayList<ContactSomeOneItem> list) {
		this.ctx = ctx;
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
			convertView = LayoutInflater.from(ctx).inflate(R.layout.item_contact_some_one, parent, false);
		}
		ContactSomeOneItem item = list.get(position);
		((TextView) convertView.findViewById(R.id.contact_some_one_item_name)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.contact_some_one_item_content)).setText(item.getContent());
		return convertView;
	}
}
