/*
 * On every edit of the search box, searches the users who belong to a starting department or any
 * department below it. It matches the trimmed text anywhere in the user name and lists hits by
 * pinyin. The list reuses ContactAdapter with the stored frequent ids and the logged-in user id,
 * and tapping a hit opens its detail screen.
 */
package com.minonix.iportal.app.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuActionBarView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 搜索联系人：在某部门及其下级部门（根为全部部门）的成员中按姓名查找
 */
public class SearchContactActivity extends BaseActivity {
	/**
	 * Starting department from the DEPTID extra. With the default 0, the walk starts from
	 * departments whose parentDeptId is 0, and 0 itself is not added as a department.
	 */
	private long deptId;
	private EditText searchView;
	private List<ContactItem> data = new ArrayList<ContactItem>();
	private ContactAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_contact);
		initActionBar();
		deptId = getIntent().getLongExtra(ContactActivity.DEPTID, 0);
		// Frequent ids are read once here, so changes made while this screen is open do not show.
		String idsNames = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistUserString("general_contact");
		adapter = new ContactAdapter(this, data, idsNames,
				SeuMobileUtil.getLoginUserId(getApplicationContext()));
		ListView listView = (ListView) findViewById(R.id.search_contact_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemListener);
		searchView = (EditText) findViewById(R.id.search_contact_edittext);
		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				search(s.toString().trim());
			}
		});
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder builder = new SeuActionBarView.ActionBarBuilder(this);
		builder.leftViewOptions(R.drawable.nav_back_white, R.drawable.app_bg, backListener);
		builder.centerViewOptions(0, null);
		builder.centerTextViewOptions(getString(R.string.contact_search_title), 0);
		builder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);
		SeuActionBarView titleView = new SeuActionBarView(this, null);
		titleView.init(builder);
		CommonActionBar.getInstance().setActionBar(this, titleView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private void search(String key) {
		// An empty key just clears the list, so deleting the text empties the results.
		data.clear();
		if (key.length() > 0) {
			try {
				DBHelper helper = DBHelper.getInstance(this);
				// 部门及其全部下级部门
				Dao<Department, Long> deptDao = helper.getDeptDao();
				List<Long> deptIds = new ArrayList<Long>();
				if (deptId != 0)
					deptIds.add(deptId);
				List<Long> parents = new ArrayList<Long>();
				parents.add(deptId);
				// Walks the tree one level per query. For deptId 5 with children 7 and 8, and 9
				// under 7, the rounds ask for parents [5], [7, 8] and [9], and end with deptIds
				// [5, 7, 8, 9].
				while (!parents.isEmpty()) {
					List<Department> children = deptDao.queryBuilder().where()
							.in("parentDeptId", parents).query();
					parents.clear();
					for (Department child : children) {
						deptIds.add(child.getId());
						parents.add(child.getId());
					}
				}
				// With deptId 0 and no top-level departments, the list stays empty and no user
				// query runs.
				if (!deptIds.isEmpty()) {
					QueryBuilder<DepartmentUser, Long> members = helper.getDepartmentUserDao()
							.queryBuilder().selectColumns("userId");
					members.where().in("deptId", deptIds);
					// Members come from a sub-select of DepartmentUser userIds, so a user in
					// several matching departments is listed once. SelectArg binds the pattern as
					// a query argument instead of splicing it into the SQL.
					List<User> users = helper.getUserDao().queryBuilder().orderBy("pinyin", true)
							.where().in("id", members).and().like("userName", new SelectArg("%" + key + "%")).query();
					for (User user : users) {
						data.add(new ContactItem(user));
					}
				}
			} catch (SQLException e) {
				SeuLogUtil.error(TAG, "查询联系人失败", e);
			}
		}
		// Runs even after a failed query, so the cleared list is shown.
		adapter.notifyDataSetChanged();
	}

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position maps straight into data because the adapter shows that same list; the
			// hit opens as a user with its name and id.
			ContactItem item = data.get(position);
			Intent intent = new Intent(SearchContactActivity.this, ContactSomeOneDetailActivity.class);
			intent.putExtra("fromType", "user");
			intent.putExtra("userName", item.getName());
			intent.putExtra("userId", item.getId());
			startActivity(intent);
		}
	};

	/**
	 * Shadows the base listener, so the back button goes through onBackPressed and sets the result
	 * too.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	@Override
	public void onBackPressed() {
		// Always reports RESULT_OK, whether or not anything was opened or searched.
		setResult(RESULT_OK);
		finish();
	}
}
