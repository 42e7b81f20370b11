/*
 * Binds a caller-owned list of ContactItem rows to a list view. Department rows show an arrow and
 * no head image; user rows show a head image and a mark, which is "me" for the logged-in id or
 * "frequent" for ids in the given comma list. The list is held by reference, so callers change it
 * and then call notifyDataSetChanged.
 */
package com.minonix.iportal.app.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.util.ShowHeadUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 联系人列表：部门行与成员行（头像、姓名、常用联系人标记）
 */
public class ContactAdapter extends BaseAdapter {
	private Context ctx;
	private List<ContactItem> data;
	/**
	 * Frequent contact ids are kept as strings and matched against String.valueOf of each user id.
	 * setIds does not refresh the list, so callers notify after changing it.
	 */
	private Set<String> ids = new HashSet<String>();
	private long myId;

	public ContactAdapter(Context ctx, List<ContactItem> data, String idsNames, long myId) {
		this.ctx = ctx;
		this.data = data;
		this.myId = myId;
		setIds(idsNames);
	}

	/**
	 * 常用联系人：以逗号分隔的用户id
	 */
	public void setIds(String idsNames) {
		// Cleared first, so a new list replaces the old one instead of extending it. For example,
		// "12,34" leaves the set holding "12" and "34", and null leaves it empty.
		ids.clear();
		if (idsNames != null)
			ids.addAll(Arrays.asList(idsNames.split(",")));
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return data.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.item_contact, parent, false);
			holder = new ViewHolder();
			holder.head = (ImageView) convertView.findViewById(R.id.contact_item_head);
			holder.name = (TextView) convertView.findViewById(R.id.contact_item_name);
			holder.mark = (TextView) convertView.findViewById(R.id.contact_item_mark);
			holder.arrow = convertView.findViewById(R.id.contact_item_arrow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ContactItem item = data.get(position);
		holder.name.setText(item.getName());
		if (item.isDept()) {
			holder.head.setVisibility(View.GONE);
			// Every branch sets the mark text and both visibilities, because a recycled row would
			// otherwise keep what the previous item showed.
			holder.mark.setText("");
			holder.arrow.setVisibility(View.VISIBLE);
		} else {
			holder.head.setVisibility(View.VISIBLE);
			holder.arrow.setVisibility(View.GONE);
			// The user's own id is checked before the frequent set, so the logged-in user shows
			// the me mark even when also listed as frequent.
			if (item.getId() == myId) {
				holder.mark.setText(R.string.contact_mark_me);
			} else if (ids.contains(String.valueOf(item.getId()))) {
				holder.mark.setText(R.string.contact_mark_frequent);
			} else {
				holder.mark.setText("");
			}
			ShowHeadUtil.getInstance(ctx).showContactListHead(item.convert2User(), holder.head);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView head;
		TextView name;
		TextView mark;
		View arrow;
	}
}
