/*
 * Shows a drill-down contact directory: a list of departments and, inside a department, its
 * members, with a horizontal breadcrumb of the departments entered. Each navigation step updates
 * currentDept and the departments stack, then calls initData. Navigation steps are tapping a
 * department row, a breadcrumb, the root label, or going back. initData starts MyReadTask, which
 * reads the local database off the UI thread. The task's result refills the shared data list that
 * ContactAdapter displays, and render restores a saved scroll offset when a parent level is shown
 * again. Static flags isIniting and isError, together with a bus event, report whether the network
 * contact sync is still running or has failed.
 */
package com.minonix.iportal.app.contact;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ContactInitCompleteEvent;
import com.minonix.iportal.ui.common.CommonActionBar;
import com.minonix.iportal.util.ContactUtilNew;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.SystemConfigUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.HorizontalListView;
import com.minonix.iportal.view.HorizontalListViewDeptAdapter;
import com.minonix.iportal.view.SeuActionBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 联系人（按部门浏览）
 */
@SuppressLint("UseSparseArrays")
public class ContactActivity extends BaseActivity {
	/**
	 * Breadcrumb stack of entered departments, root excluded; its last element is currentDept, and
	 * it is empty when currentDept is null.
	 */
	private List<Department> departments = new ArrayList<Department>();
	/**
	 * Rows currently shown; the same list instance is given to ContactAdapter, so it is cleared
	 * and refilled in place rather than replaced.
	 */
	private List<ContactItem> data = new ArrayList<ContactItem>();;
	private ContactAdapter contactAdapter;
	private HorizontalListViewDeptAdapter deptAdapter;
	/**
	 * Department being browsed; null means the root level of top organisations. MyReadTask reads
	 * it on its background thread.
	 */
	private Department currentDept;
	/**
	 * topOrgs is a comma-separated list of top-level department ids; idsNames is the stored
	 * general_contact string handed to the adapter.
	 */
	private String topOrgs, idsNames;
	private HorizontalListView horizontallistview;
	private ListView listView;
	public static final String DEPTID = "deptId";
	public static final String DEPTNAME = "deptName";
	public static final String DEPTPOSITION = "deptPosition";
	public static final String USER = "user";
	// 数据库操作实体类
	private DBHelper dbHelper = null;
	private Dao<Department, Long> deptDao = null;
	private Dao<User, Long> userDao = null;
	public static final int UpdateCompleted = 1;
	/**
	 * Shared by all instances: true while the contact sync runs, which keeps the loading icon
	 * visible and makes an empty list show the loading animation instead of the no-person image.
	 */
	public static boolean isIniting = true;
	private GifMovieView centerImageView;
	private String identity;

	/**
	 * Set when entering a sub-department so that render scrolls the new list to its top.
	 */
	private boolean isIn = false;

	// 获取数据库helper
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(ContactActivity.this);
		}
		return dbHelper;
	}

	/**
	 * Set outside this class when the sync fails; onCreate shows the retry dialog if it is already
	 * true.
	 */
	public static boolean isError = false;
	private boolean hasShow = false;

	@Subscribe
	public void onContactInitComplete(ContactInitCompleteEvent event) {
		if (event.msg.equals("ok")) {
			centerImageView.setVisibility(View.GONE);
			initData();
		} else if (event.msg.equals("error")) {
			showDialog();
		}
	}

	/**
	 * 
	 * 展示联系人更新失败、询问是否重试的框（只展示一次）;
	 */
	private void showDialog() {
		// hasShow belongs to the instance, so a newly created activity can show the dialog again.
		if (!hasShow) {
			AlertDialog d = new AlertDialog.Builder(this).create();
			d.setTitle("提示");
			d.setMessage("网络原因更新联系人失败，是否重试？");
			d.setButton(DialogInterface.BUTTON_POSITIVE, "确定", retryDialogListener);
			d.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", retryDialogListener);
			d.show();
			hasShow = true;
		}
	}

	private DialogInterface.OnClickListener retryDialogListener = new DialogInterface.OnClickListener() {
		// Both buttons clear isError. Confirm shows the loading icon and restarts the network
		// sync, whose outcome returns through onContactInitComplete; cancel just reloads whatever
		// the local database holds.
		public void onClick(DialogInterface dialog, int which) {
			isError = false;
			if (which == DialogInterface.BUTTON_POSITIVE) {
				centerImageView.setVisibility(View.VISIBLE);
				ContactUtilNew.initContactFromNet(ContactActivity.this, true);
			} else {
				dialog.dismiss();
				initData();
			}

		}
	};

	private GifMovieView emptyView;
	/**
	 * Scroll offsets in pixels keyed by department id, with 0 for the root. An offset is saved
	 * when leaving a level and used once when render shows that level again.
	 */
	private Map<Long, Integer> positionMap = new HashMap<Long, Integer>();
	/**
	 * False from a department tap until render runs, so further department taps during loading are
	 * ignored.
	 */
	private boolean isInitDone = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_contact);
		myId = SeuMobileUtil.getLoginUserId(getApplicationContext());
		idsNames = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistUserString("general_contact");
		identity = SystemConfigUtil.getInstance(getApplicationContext())
				.getType();
		Intent intent = getIntent();
		// fromType is static and must be set before initActionBar, which chooses the title from
		// it.
		if (intent.getStringExtra("fromType") != null
				&& intent.getStringExtra("fromType").equals("1")) {
			fromType = 1;
		} else {
			fromType = 0;
		}

		TextView root = (TextView) findViewById(R.id.rootorg_contact);
		root.setOnClickListener(rootListener);
		listView = (ListView) findViewById(R.id.listview_contact);
		initActionBar();
		centerImageView = (GifMovieView) findViewById(R.id.title_actionbar_icon_base);

		if (!ContactActivity.isIniting)
			centerImageView.setVisibility(View.GONE);
		User user = SeuMobileUtil.getCurrentUser();
		// Without a logged-in user the login screen is started and this activity finishes.
		if (user == null) {
			SeuMobileUtil.startLoginActivityForResult(this);
			finish();
		}
		if (user != null) {

			myId = user.getId();
			try {
				// The read's onPostExecute runs on the UI thread after onCreate returns, so
				// contactAdapter, created below, exists before render uses it.
				initData();
			} catch (Exception e) {
				e.printStackTrace();
			}

			initHorizontallistview();
			contactAdapter = new ContactAdapter(this, data, idsNames, myId);
			listView.setAdapter(contactAdapter);
			listView.setOnItemClickListener(itemListener);

			emptyView = SeuUtil.setListEmptyView(this, listView,
					R.drawable.iportal_loading);
			// Covers a sync failure reported before this activity was registered on the bus.
			if (isError)
				showDialog();
		} else
			finish();
	}

	@SuppressLint("NewApi")
	private void initHorizontallistview() {
		horizontallistview = (HorizontalListView) findViewById(R.id.horizontallistview_contact);
		deptAdapter = new HorizontalListViewDeptAdapter(this, departments);
		horizontallistview.setAdapter(deptAdapter);
		// Selects the last breadcrumb, the deepest department.
		horizontallistview.setSelection(departments.size() - 1);
		horizontallistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Drops every breadcrumb after the tapped one. For example, with A, B, C and a tap
				// on A (position 0), B and C are removed and A becomes current.
				for (int i = departments.size() - 1; i > arg2; i--) {
					departments.remove(i);
				}
				horizontallistview.setSelection(departments.size() - 1);
				currentDept = departments.get(arg2);
				deptAdapter.notifyDataSetChanged();
				initData();
			}
		});
	}

	private void initData() {
		// Reread on every load so a changed top-organisation list takes effect; the string is
		// later split on commas into ids for the root query.
		topOrgs = PreferenceUtil.getInstance(getApplicationContext())
				.queryPersistUserString("contact_toporgs");
		topOrgs = "," + topOrgs + ",";
		if (topOrgs.startsWith(","))
			topOrgs = topOrgs.substring(1);
		if (topOrgs.endsWith(","))
			topOrgs = topOrgs.substring(0, topOrgs.length() - 1);
		// Loading happens off the UI thread; the result reaches render through onPostExecute.
		new MyReadTask().execute();
	}

	private void render() {

		contactAdapter.notifyDataSetChanged();
		// 恢复进入子部门前记录的滚动位置
		if (positionMap.containsKey(currentDept == null ? 0 : currentDept
				.getId())) {
			// A saved offset y is applied by placing row 0 at -y pixels. With first visible row 3,
			// row height 100 and its top at -20, y = 3*100 - (-20) = 320, and row 0 at -320 puts
			// row 3 back at -20. The entry is then removed so it applies only once.
			listView.setSelectionFromTop(
					0,
					-(positionMap.get(currentDept == null ? 0
							: currentDept.getId())));
			positionMap.remove(currentDept == null ? 0 : currentDept.getId());
		}
		// Entering a new level always starts at the top; this runs after the restore step.
		if (isIn) {
			listView.setSelection(0);
			isIn = false;
		}
		isInitDone = true;
	}

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			ContactItem item = data.get(arg2);
			if (item.isDept()) {
				if (isInitDone) {
					isIn = true;
					isInitDone = false;
					// The offset assumes every row has the height of the first visible child.
					if (data.size() > 0) {
						View c = listView.getChildAt(0);
						int firstVisiblePosition = listView
								.getFirstVisiblePosition();
						int top = c.getTop();
						int y = firstVisiblePosition * c.getHeight() - top;
						positionMap
								.put(currentDept == null ? 0 : currentDept
										.getId(), y);
					}
					// The parent's offset was stored under its id (0 at root) before currentDept
					// moves to the child, so goBack can restore it.
					currentDept = item.convert2Department();
					departments.add(currentDept);
					horizontallistview.setSelection(departments.size() - 1);
					deptAdapter.notifyDataSetChanged();
					initData();
				}
			} else {
				// Person rows open the detail screen; request code 3034 makes onActivityResult
				// refresh the frequent-contact ids.
				Intent intent = new Intent(ContactActivity.this,
						ContactSomeOneDetailActivity.class);
				intent.putExtra("fromType", "user");
				intent.putExtra("fromActivity", "ContactActivity");
				intent.putExtra("userName", data.get(arg2).getName());
				intent.putExtra("userId", data.get(arg2).getId());
				startActivityForResult(intent, 3034);
			}
		}

	};



	private View.OnClickListener rootListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Returns to the root level from any depth and discards the whole breadcrumb.
			departments.clear();
			deptAdapter.notifyDataSetChanged();
			currentDept = null;
			initData();
		}
	};

	/**
	 * 异步读取数据库中的对象
	 * 
	 * 
	 */
	class MyReadTask extends AsyncTask<Object, Integer, List<ContactItem>> {

		@Override
		protected List<ContactItem> doInBackground(Object... params) {

			// Builds rows for currentDept: sub-departments sorted by the sort column ascending,
			// then, below the root only, the department's members. If a query throws, the rows
			// gathered so far are returned, so a failure gives a partial or empty list rather than
			// null.
			List<ContactItem> items = new ArrayList<ContactItem>();

			try {
				deptDao = getHelper().getDeptDao();

				QueryBuilder<Department, Long> builder = deptDao
						.queryBuilder();
				builder.orderBy("sort", true);
				Where<Department, Long> where = builder.where();
				List<Department> depts;
				// At the root, only departments whose id appears in topOrgs are listed; otherwise
				// the children of currentDept.
				if (currentDept == null) {
					where.in("id", topOrgs.split(","));
				} else
					where.eq("parentDeptId", currentDept.getId());
				depts = where.query();
				System.out.println(builder.toString());
				// At the root for a teacher with ContactShowType 1, the user's own departments are
				// listed first, ahead of the top organisations.
				if (Urls.ContactShowType == 1 && currentDept == null && identity.equals("teacher")) {
					Dao<DepartmentUser , Long> dao = getHelper().getDepartmentUserDao();
					List<DepartmentUser> departmentUsers = dao.queryBuilder().where()
					.eq("userId",  myId).query();
					for (DepartmentUser departmentUser : departmentUsers) {
						items.add(new ContactItem(deptDao.queryForId(departmentUser.getDeptId())));
					}
				}
				
				
				
				for (Department dept : depts) {
					items.add(new ContactItem(dept));
				}

				if (currentDept != null) {
					userDao = getHelper().getUserDao();
					GenericRawResults<String[]> users = null;
					// Members come through the t_m_dept_user link. For TargetType 701 or 121 they
					// follow the link table's sort order; otherwise they are sorted by the user's
					// pinyin.
					if (Urls.TargetType == 701 || Urls.TargetType == 121)
						users = userDao
								.queryRaw("select u.id," +
										"u.userName," +
										"u.iconUrl," +
										"u.hasPhoto," +
										"u.sex,"
										+ " u.mobilePhone, u.isActivated from t_m_user u join t_m_dept_user du on u.id=du.userId where deptId=? order by du.sort",
										currentDept.getId() + "");
					else
						users = userDao
								.queryRaw("select u.id," +
										"u.userName," +
										"u.iconUrl," +
										"u.hasPhoto," +
										"u.sex, "
										+ "u.mobilePhone, u.isActivated from t_m_user u join t_m_dept_user du on u.id=du.userId where deptId=? order by u.pinyin",
										currentDept.getId() + "");
					// Columns are read by position and match the select order: id, userName,
					// iconUrl, hasPhoto, sex, mobilePhone, isActivated. Flags are true only when
					// stored as 1.
					Iterator<String[]> iter = users.iterator();
					while (iter.hasNext()) {
						String[] result = iter.next();
						User user = new User();
						user.setId(Long.parseLong(result[0]));
						user.setUserName(result[1]);
						user.setIconUrl(result[2]);
						user.setHasPhoto(Integer.parseInt(result[3]) == 1);
						user.setSex(result[4]);
						user.setMobilePhone(result[5]);
						user.setActivated(Integer.parseInt(result[6]) == 1);
						items.add(new ContactItem(user));
					}
					// Closes the raw query results before the rows are returned.
					users.close();
					return items;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return items;
		}

		protected void onPreExecute() {
			super
					.onPreExecute();
		}

		@Override
		protected void onPostExecute(List<ContactItem> result) {
			// An empty list shows the loading animation while the sync is still running and the
			// no-person image once it has finished.
			if (result == null || result.size() == 0) {
				if (!ContactActivity.isIniting)
					emptyView.setMovieResource(R.drawable.no_person);
				else
					emptyView.setMovieResource(R.drawable.iportal_loading);
			}
			// Refills the adapter's shared list in place before it is redrawn.
			data.clear();
			data.addAll(result);
			ContactActivity.this.render();
			super
					.onPostExecute(result);
		};
	}

	private void initActionBar() {
		SeuActionBarView.ActionBarBuilder barBuilder = new SeuActionBarView.ActionBarBuilder(
				this);
		barBuilder.leftViewOptions(R.drawable.nav_back_white,
				R.drawable.app_bg, backListener);
		barBuilder.centerViewOptions(0, null);

		// Title depends on whether the screen was opened to add frequent contacts.
		if (fromType == 1)
			barBuilder.centerTextViewOptions("添加常用联系人", 0);
		else
			barBuilder.centerTextViewOptions("联系人", 0);
		barBuilder.centerImageViewOptions(R.drawable.loading);
		barBuilder.rightViewOptions(R.drawable.app_bg, rightListener);
		barBuilder.rightImageViewOptions(R.drawable.search);
		barBuilder.actionBarBackgroundOptions(R.drawable.actionbar_bg_app);

		SeuActionBarView titleView = new SeuActionBarView(this, null);
		titleView.init(barBuilder);

		CommonActionBar.getInstance().setActionBar(
				ContactActivity.this,
				titleView,
				getResources().getDrawable(R.drawable.actionbar_bg_app));
	}

	private View.OnClickListener rightListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent(ContactActivity.this,
					SearchContactActivity.class);
			// 0 is sent when browsing the root level.
			intent.putExtra(DEPTID, currentDept != null ? currentDept.getId() : 0l);
			startActivityForResult(intent, 3032);
			ContactActivity.this.overridePendingTransition(
					R.anim.push_bottom_in, R.anim.hold);
		}
	};
	public static int fromType = 0;
	private long myId;

	@Override
	public void onBackPressed() {
		goBack();
	}

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			goBack();
		}
	};

	/**
	 * Pops one breadcrumb level. At the root it closes the screen; with one level it returns to
	 * the root with currentDept null; deeper, the new last breadcrumb becomes current. Each reload
	 * lets render restore that level's saved offset.
	 */
	private void goBack() {
		listView.invalidate();
		if (departments.size() == 0) {
			finish();
		} else if (departments.size() == 1) {
			departments.remove(departments.size() - 1);
			deptAdapter.notifyDataSetChanged();
			currentDept = null;
			initData();
		} else {
			departments.remove(departments.size() - 1);
			horizontallistview.setSelection(departments.size() - 1);
			deptAdapter.notifyDataSetChanged();
			currentDept = departments.get(departments.size() - 1);
			initData();
		}
	}

	@Override
	protected void onDestroy() {
		super
				.onDestroy();
		// Closes the helper opened by getHelper.
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	@Override
	protected void onResume() {
		ImageLoader.getInstance().resume();
		// Registering here and unregistering in onPause limit event delivery to the time the
		// screen is in the foreground.
		BusProvider.getInstance().register(this);
		if (!ContactActivity.isIniting)
			centerImageView.setVisibility(View.GONE);
		try {
			// Reloads on every resume, including the first, so data is fresh after returning from
			// another screen.
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super
				.onResume();
	}

	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		BusProvider.getInstance().unregister(this);
		super
				.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super
				.onSaveInstanceState(outState);
		// The static flags are saved with the instance state; onRestoreInstanceState writes them
		// back.
		outState.putBoolean("isIniting", ContactActivity.isIniting);
		outState.putBoolean("isLogin", MainActivity.isLogin);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super
				.onRestoreInstanceState(savedInstanceState);
		ContactActivity.isIniting = savedInstanceState.getBoolean("isIniting");
		MainActivity.isLogin = savedInstanceState.getBoolean("isLogin");
		if (!ContactActivity.isIniting)
			centerImageView.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super
				.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// The detail screen (3034) and the search screen (3032) can both change the frequent
			// contacts, so the stored ids are reread and the rows are redrawn.
			if (requestCode == 3034) {

				idsNames = PreferenceUtil.getInstance(getApplicationContext())
						.queryPersistUserString("general_contact");
				contactAdapter.setIds(idsNames);
				contactAdapter.notifyDataSetChanged();
			}
			if (requestCode == 3032) {

				idsNames = PreferenceUtil.getInstance(getApplicationContext())
						.queryPersistUserString("general_contact");
				contactAdapter.setIds(idsNames);
				contactAdapter.notifyDataSetChanged();
			}
		}
	}

}
