/*
 * Downloads the whole contact directory and writes it into the local department, user and
 * department-user tables, replacing what was there. Unless forced, initContactFromNet skips the
 * download when one is already running for the same application context or a completion time is
 * cached for the user. The reply is saved on a background thread: save clears and refills all
 * three tables in one batch call, then stores topOrgs. done always runs last; it records the time
 * on success, resets both screens' isIniting and isError flags, and posts a
 * ContactInitCompleteEvent of "ok" or "error".
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ContactInitCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.MsgContactFragment;

import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从服务器下载通讯录（部门、成员、成员所在部门），替换本地数据。
 */
public class ContactUtilNew {
	private static final String TAG = "ContactUtilNew";
	// CacheUser: 本用户的通讯录下载完成的时间
	private static final String CONTACT_INIT_TIME = "Contact_Init_Time";
	// 正在下载通讯录的应用
	private static Context downloading;

	/**
	 * force 为 false 时，正在下载或本用户已下载过则不再下载。
	 */
	public static void initContactFromNet(Context context, boolean force) {
		// The application context is used so that the static in-flight check compares one stable
		// object and keeps no activity alive.
		final Context ctx = context.getApplicationContext();
		if (!force) {
			if (downloading == ctx) {
				return;
			}
			// A non-zero stored time means this user's directory was already downloaded, so the
			// initing flags are reset to false because no download will run.
			if (PreferenceUtil.getInstance(ctx).queryCacheUserLong(CONTACT_INIT_TIME) != 0) {
				ContactActivity.isIniting = false;
				MsgContactFragment.isIniting = false;
				return;
			}
		}
		// Marked before the request is sent, so a second non-forced call returns at the first
		// check.
		downloading = ctx;
		ContactActivity.isIniting = true;
		MsgContactFragment.isIniting = true;
		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.Get_Contacts_URL, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
				if (response == null || !"1".equals(response.optString("result"))) {
					SeuLogUtil.error(TAG, "下载通讯录失败");
					done(ctx, false);
					return;
				}
				// Parsing and database writes run on a new thread, so done is also called from
				// that thread on this path.
				new Thread() {
					@Override
					public void run() {
						boolean ok = false;
						try {
							save(ctx, response.getJSONObject("data"));
							ok = true;
						} catch (Exception e) {
							SeuLogUtil.error(TAG, "保存通讯录失败", e);
						}
						done(ctx, ok);
					}
				}.start();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				SeuLogUtil.error(TAG, "下载通讯录失败", throwable);
				done(ctx, false);
			}
		});
	}

	private static void save(Context ctx, final JSONObject data) throws Exception {
		final DBHelper helper = DBHelper.getInstance(ctx);
		final Dao<Department, Long> deptDao = helper.getDeptDao();
		final Dao<User, Long> userDao = helper.getUserDao();
		final Dao<DepartmentUser, Long> deptUserDao = helper.getDepartmentUserDao();
		// Clearing and all inserts run inside one callBatchTasks call; any exception, such as a
		// missing required key, propagates to the worker thread, which logs it and reports
		// failure.
		deptDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				ConnectionSource cs = helper.getConnectionSource();
				// All three tables are emptied first, so afterwards they hold exactly what this
				// reply lists.
				TableUtils.clearTable(cs, Department.class);
				TableUtils.clearTable(cs, User.class);
				TableUtils.clearTable(cs, DepartmentUser.class);
				JSONArray depts = data.getJSONArray("depts");
				for (int i = 0; i < depts.length(); i++) {
					JSONObject o = depts.getJSONObject(i);
					Department dept = new Department();
					// getLong throws when id is missing, while optString, optInt and optLong fall
					// back to an empty string or 0.
					dept.setId(o.getLong("id"));
					dept.setName(o.optString("name"));
					dept.setSort(o.optInt("sort"));
					dept.setParentDeptId(o.optLong("parentDeptId"));
					deptDao.create(dept);
				}
				// 服务器不给出的属性留为 null
				JSONArray users = data.getJSONArray("users");
				for (int i = 0; i < users.length(); i++) {
					JSONObject o = users.getJSONObject(i);
					User user = new User();
					user.setId(o.getLong("id"));
					user.setUserName(o.optString("userName"));
					user.setPinyin(o.optString("pinyin"));
					user.setSex(o.optString("sex"));
					// The two-argument optString returns null for absent keys, unlike userName,
					// pinyin and sex above, which become empty strings.
					user.setMobilePhone(o.optString("mobilePhone", null));
					user.setTelephone(o.optString("telephone", null));
					user.setDormitoryTel(o.optString("dormitoryTel", null));
					user.setField4(o.optString("field4", null));
					user.setEmail(o.optString("email", null));
					user.setSelfIntroduce(o.optString("selfIntroduce", null));
					user.setDormitoryAddr(o.optString("dormitoryAddr", null));
					// True only when the value reads as "1"; a numeric 1 also matches because
					// optString turns it into "1".
					user.setHasPhoto("1".equals(o.optString("hasPhoto")));
					user.setActivated("1".equals(o.optString("isActivated")));
					user.setIconUrl(o.optString("iconUrl"));
					userDao.create(user);
				}
				JSONArray deptUsers = data.getJSONArray("deptUsers");
				for (int i = 0; i < deptUsers.length(); i++) {
					JSONObject o = deptUsers.getJSONObject(i);
					DepartmentUser du = new DepartmentUser();
					du.setId(o.getLong("id"));
					du.setUserId(o.getLong("userId"));
					du.setDeptId(o.getLong("deptId"));
					du.setSort(o.optInt("sort"));
					du.setMtn(o.optString("mtn"));
					du.setMtc(o.optString("mtc"));
					deptUserDao.create(du);
				}
				return null;
			}
		});
		// Written only after the batch call returns normally, so topOrgs is saved only when all
		// tables were refilled.
		PreferenceUtil.getInstance(ctx).savePersistUser("contact_toporgs", data.optString("topOrgs"));
	}

	/**
	 * Clears downloading only if it still holds this context, then publishes the outcome to both
	 * screens' static flags and the event bus.
	 */
	private static void done(Context ctx, boolean ok) {
		if (ok) {
			// The time is stored only on success, so the next non-forced call retries after a
			// failed download.
			PreferenceUtil.getInstance(ctx).saveCacheUser(CONTACT_INIT_TIME, System.currentTimeMillis());
		}
		if (downloading == ctx) {
			downloading = null;
		}
		ContactActivity.isIniting = false;
		MsgContactFragment.isIniting = false;
		ContactActivity.isError = !ok;
		MsgContactFragment.isError = !ok;
		// Posted on whatever thread called done, which after a reply that parsed is the worker
		// thread.
		BusProvider.getInstance().post(new ContactInitCompleteEvent(ok ? "ok" : "error"));
	}
}
