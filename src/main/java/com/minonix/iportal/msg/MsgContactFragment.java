/*
 * Shows the contact directory as departments, each with its members in a nested list, all read
 * from the local database. onCreateView asks ContactUtilNew to load contacts from the network. A
 * ContactInitCompleteEvent carrying "ok" reloads the lists from the database, and one carrying
 * "error" offers a retry dialog once. The fragment is registered on the bus only between onResume
 * and onPause, and onResume also reloads the data. Tapping a member row opens a detail screen, and
 * tapping its message icon (hidden on the user's own row) opens a person-to-person dialog.
 */
package com.minonix.iportal.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseFragment;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ContactInitCompleteEvent;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.xlistview.SimpleScrollListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MsgContactFragment extends BaseFragment {

	/**
	 * ContactAdapter shares this list by reference, so initData refills this same list instead of
	 * replacing it.
	 */
	private List<Department> data = new ArrayList<Department>();

	private Dao<Department, Long> deptDao = null;
	private Dao<User, Long> userDao = null;

	private ListView listview;

	private ContactAdapter adapter;

	private SherlockFragmentActivity mCtx;

	private DBHelper dbHelper = null;

	/**
	 * Holds the logged-in user's id, set in onCreateView. Each member id is compared with it to
	 * hide the message icon on the user's own row.
	 */
	private long myId;

	// 数据是否初始化失败
	public static boolean isError = false;
	// 联系人数据是否在初始化之中
	public static boolean isIniting = true;


	/**
	 * Creates the DBHelper on first use. It relies on mCtx having been set in onAttach.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(mCtx);
		}
		return dbHelper;
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCtx = (SherlockFragmentActivity) activity;
	}

	public static MsgContactFragment newInstance() {
		MsgContactFragment f = new MsgContactFragment();

		return f;
	}

	/**
	 * Delivered only while the fragment is registered, between onResume and onPause. Any msg other
	 * than "ok" or "error" is ignored.
	 */
	@Subscribe
	public void onContactInitComplete(ContactInitCompleteEvent _event) {
		if (_event.msg.equals("ok")) {
			initData();
		} else if (_event.msg.equals("error")) {
			showDialog();
		}
	}


	/**
	 * Stays true after the first retry dialog, so later error events in this fragment instance
	 * show no further dialog.
	 */
	private boolean hasShow = false;

	/**
	 * 显示重新下载的对话框
	 */
	private void showDialog() {
		if (!hasShow) {
			AlertDialog dialog = new AlertDialog.Builder(mCtx).create();
			dialog.setTitle("提示");
			dialog.setMessage("网络原因更新联系人失败，是否重试？");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", retryDialogListener);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", retryDialogListener);
			dialog.show();
			hasShow = true;
		}
	}

	/**
	 * Both buttons clear isError. Positive retries the network load with true as the second
	 * argument; negative closes the dialog and shows whatever the database already holds.
	 */
	private DialogInterface.OnClickListener retryDialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			isError = false;
			if (which == DialogInterface.BUTTON_POSITIVE) {
				ContactUtilNew.initContactFromNet(mCtx, true);
			} else {
				dialog.dismiss();
				initData();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Read here, before any rows bind, because ContactUserAdapter compares every member
		// against it.
		myId = SeuMobileUtil.getLoginUserId(mCtx);
		View view = inflater.inflate(R.layout.activity_msg_contact_fragment,
				null);
		initView(view);
		// 初始化联系人数据
		ContactUtilNew.initContactFromNet(mCtx, false);
		return view;
	}

	/**
	 * 初始化View
	 */
	public void initView(View view) {
		listview = (ListView) view.findViewById(R.id.contact_xlistview);

		adapter = new ContactAdapter(mCtx, data);
		listview.setAdapter(adapter);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {

		// Clears and refreshes first, so that when the department table is empty the list ends up
		// empty instead of showing stale rows.
		data.clear();
		adapter.notifyDataSetChanged();

		try {

			deptDao = getHelper().getDeptDao();
			userDao = getHelper().getUserDao();

			// 1.查询出机构
			List<Department> depts = deptDao.queryBuilder().orderBy("sort", true).query();
			if (depts.size() == 0) {
				return;
			}
			data.addAll(depts);
			// 2.查询机构下的成员
			for (Department dept : data) {

				List<ContactItem> items = new ArrayList<ContactItem>();

				// The department id is bound as a string parameter, and members come back in
				// du.sort order. Columns are read by position, so the select list order must match
				// the indexes used below.
				GenericRawResults<String[]> users = userDao
						.queryRaw(
								"select u.id,u.userName,u.iconUrl,u.hasPhoto,u.sex, u.mobilePhone, u.isActivated "
										+ " ,du.mtn ,du.mtc from t_m_user u join t_m_dept_user du on u.id=du.userId where deptId=? order by du.sort",
								dept.getId() + "");

				// 转化为User
				Iterator<String[]> iter = users.iterator();
				while (iter.hasNext()) {
					String[] result = iter.next();
					User user = new User();
					// Indexes 0 to 8 follow the select list, and hasPhoto and isActivated become
					// true only for "1". A null or non-numeric id, hasPhoto or isActivated throws
					// NumberFormatException, which initData does not catch but onResume does.
					user.setId(Long.parseLong(result[0]));
					user.setUserName(result[1]);
					user.setIconUrl(result[2]);
					user.setHasPhoto(Integer.parseInt(result[3]) == 1);
					user.setSex(result[4]);
					user.setMobilePhone(result[5]);
					user.setActivated(Integer.parseInt(result[6]) == 1);
					user.setMtn(result[7]);
					user.setMtc(result[8]);
					items.add(new ContactItem(user));
				}
				dept.setList(items);
				// Closes the raw results to release the query's resources before the next
				// department is read.
				users.close();
				adapter.notifyDataSetChanged();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		ImageLoader.getInstance().resume();
		BusProvider.getInstance().register(this);
		// Catches any exception, so a failed load, such as a NumberFormatException from the row
		// parsing, does not stop onResume from reaching super.onResume().
		try{
			initData();
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super.onPause();
	}

	/**
	 * 成员外层的adapter
	 */
	class ContactAdapter extends BaseAdapter {

		private Context ctx;

		private List<Department> data;

		private LayoutInflater inflater;

		public ContactAdapter(Context ctx, List<Department> data) {
			super();
			this.ctx = ctx;
			this.data = data;
			inflater = LayoutInflater.from(ctx);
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
			return position;
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			Department item = (Department) getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_msg_contact_org, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.album_date_view);
				holder.listView = (SimpleScrollListView) convertView
						.findViewById(R.id.org_slistview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nameView.setText(item.getName());

			// A new ContactUserAdapter is set on every bind, because a recycled row may have shown
			// another department's members.
			ContactUserAdapter adapter = new ContactUserAdapter(ctx,
					item.getList());
			holder.listView.setAdapter(adapter);
			return convertView;
		}

		private class ViewHolder {
			TextView nameView;
			SimpleScrollListView listView;
		}
	}

	/**
	 * 成员内层listView的adapter
	 * 
	 */
	public class ContactUserAdapter extends BaseAdapter {

		private Context ctx;

		private List<ContactItem> data;

		private LayoutInflater inflater;

		public ContactUserAdapter(Context ctx, List<ContactItem> userList) {
			super();
			this.ctx = ctx;
			this.data = userList;
			inflater = LayoutInflater.from(ctx);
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
			// Uses the member's user id as the row id, unlike the outer adapter, which uses
			// positions.
			return data.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ContactItem item = (ContactItem) getItem(position);
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_msg_contact_contacters, null);
				holder = new ViewHolder();
				holder.imgView = (ImageView) convertView
						.findViewById(R.id.contact_img);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.contact_name);
				holder.identityView = (TextView) convertView
						.findViewById(R.id.contact_identity);
				holder.msgView = (ImageView) convertView
						.findViewById(R.id.contact_msg);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameView.setText(item.getName());
			// The identity text is mtn when it has non-blank text, else empty for a reused row.
			if (item.getMtn() != null && item.getMtn().trim().length() > 0) {
				holder.identityView.setText(item.getMtn());
			} else {
				holder.identityView.setText("");
			}
			ShowHeadUtil.getInstance(ctx).showContactListHead(
					item.convert2User(), holder.imgView);

			// 不能给自己发消息
			if (myId == item.getId()) {
				// INVISIBLE keeps the icon's layout space. A listener left from an earlier bind
				// stays on the view, but an invisible view receives no clicks.
				holder.msgView.setVisibility(View.INVISIBLE);
			} else {
				holder.msgView.setVisibility(View.VISIBLE);

				holder.msgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ctx,
								DialogPersonActivity.class);
						// Both ids are built as Address values with the "u" first argument and are
						// passed as their string form.
						intent.putExtra("userId",
								new Address("u", myId + "").toString());
						intent.putExtra("targetId",
								new Address("u", item.getId() + "").toString());
						intent.putExtra("targetName", item.getName());

						ctx.startActivity(intent);
					}

				});
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ctx,
							ContactSomeOneDetailActivity.class);
					intent.putExtra("fromType", "user");
					intent.putExtra("fromActivity", "ContactActivity");
					intent.putExtra("userName", item.getName());
					intent.putExtra("userId", item.getId());
					intent.putExtra("relation", item.getMtn());
					// This calls the fragment's own startActivity, while the message icon above
					// starts its activity through ctx.
					startActivity(intent);
				}
			});

			return convertView;
		}

		private class ViewHolder {
			ImageView imgView;
			TextView nameView;
			TextView identityView;
			ImageView msgView;
		}
	}
}
