/*
 * Shows a list of ContactSomeOneItem rows, each as a name and content text pair. It uses the
 * default row layout or one that a subclass passes in.
 */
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
	private LayoutInflater inflater;
	private ArrayList<ContactSomeOneItem> list;
	private int layout;

	public ContactSomeOneAdapter(Context ctx, ArrayList<ContactSomeOneItem> list) {
		this(ctx, list, R.layout.item_contact_some_one);
	}

	/**
	 * 行布局须含 contact_some_one_item_name 与 contact_some_one_item_content
	 */
	protected ContactSomeOneAdapter(Context ctx, ArrayList<ContactSomeOneItem> list, int layout) {
		this.inflater = LayoutInflater.from(ctx);
		this.list = list;
		this.layout = layout;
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
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Recycled rows are reused as they are. Both text views are looked up and set on every
			// call, so no stale text survives.
			convertView = inflater.inflate(layout, parent, false);
		}
		ContactSomeOneItem item = list.get(position);
		((TextView) convertView.findViewById(R.id.contact_some_one_item_name)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.contact_some_one_item_content)).setText(item.getContent());
		return convertView;
	}
}
