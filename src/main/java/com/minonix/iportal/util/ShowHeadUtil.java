/*
 * Picks and displays round avatar images for users and friends, choosing between a server avatar
 * URL and bundled drawable URIs from the activated flag, photo flag and sex code. Each show method
 * collects these three values into a ShowHeadResult, from the passed object or the local User and
 * Friend tables, and passes it to the five-argument showListHead, which builds the address and
 * hands it to ImageUtil. The detail methods redraw only when a newly supplied sex differs from the
 * stored one. getInstance must be called first, because the shared context and display options are
 * set there.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.User;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ShowHeadUtil {

	/**
	 * Singleton instance; created by the first getInstance call and kept for the process.
	 */
	private static ShowHeadUtil util = null;
	/**
	 * Context from the first getInstance call; later calls never replace it, and every database
	 * lookup here goes through it.
	 */
	private static Context mCtx = null;
	/**
	 * Shared display options; every show method reads them, so they stay null until getInstance
	 * has run.
	 */
	private static DisplayImageOptions options=null;
	
	
	public static ShowHeadUtil getInstance(Context ctx) {
		
		if (util == null) {
			util = new ShowHeadUtil(ctx);
		}
		// Rebuilt on every call, even when the instance already exists; the same placeholder shows
		// while loading and on failure, and images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.nologon_my)
		.showImageOnFail(R.drawable.nologon_my).cacheInMemory(true)
		.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new SimpleBitmapDisplayer())
		.build();
		return util;
	}

	private ShowHeadUtil(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * 显示通讯录列表头像
	 * 
	 * @param user
	 * @param head
	 * @return
	 */
	public String showContactListHead(User user, ImageView head) {
		// A null user falls back to the male default drawable; otherwise the returned href is
		// whatever the five-argument showListHead chooses.
		String href = null;
		if (user == null) {
			href = "drawable://" + R.drawable.head_default_male;
			ImageUtil.showNetWorkRoundImage(
					"drawable://" + R.drawable.head_default_male, head, options);
		} else {
			ShowHeadResult result = new ShowHeadResult();
			result.setUserId(user.getId());
			result.setActivated(user.isActivated());
			result.setHasPhoto(user.isHasPhoto());
			result.setSex(user.getSex());
			href = this.showListHead(result, head, result.getUserId());
		}
		return href;
	}

	/**
	 * 显示好友列表头像
	 * 
	 * @param friend
	 * @param head
	 */
	public void showFriendListHead(Friend friend, ImageView head) {
		if (friend == null) {
			ImageUtil.showNetWorkRoundImage(
					"drawable://" + R.drawable.head_default_male, head, options);
		} else {
			ShowHeadResult result = new ShowHeadResult();
			result.setUserId(friend.getUserId());
			result.setActivated(friend.isActivated());
			result.setHasPhoto(friend.isHasPhoto());
			result.setSex(friend.getSex());
			this.showListHead(result, head, result.getUserId());
		}
	}

	/**
	 * A null result means nothing is known about the user, so the server's normal-header address
	 * for userId is shown; otherwise userId is ignored in favour of the result's own id.
	 */
	public String showListHead(ShowHeadResult result, ImageView head,
			long userId) {

		String href = null;
		if (result != null) {
			href = this.showListHead(result.getUserId(),
					result.isActivated(), result.isHasPhoto(),
					result.getSex(), head);
		} else {
			href = Urls.ShowNormalHeader_Url + "?userId=" + userId;
			ImageUtil.showNetWorkRoundImage(
					Urls.ShowNormalHeader_Url + "?userId=" + userId, head,
					options);
		}

		return href;
	}

	/**
	 * Decision table: activated with a photo gives the server icon URL with userId and sex;
	 * activated without a photo gives the female drawable for sex "2", otherwise male; not
	 * activated gives inactive female for "2", otherwise default male. For example,
	 * activated=true, hasPhoto=false, sex=null gives head_male.
	 */
	public String showListHead(long userId, boolean activated, boolean hasPhoto,
			String sex, ImageView head) {
		String href = null;
		if (activated) {
			if (hasPhoto) {
				href = Urls.ShowHeaderIcon_Url + "?userId=" + userId + "&sex="
						+ sex;
			} else {
				if (sex != null && sex.equals("2")) {
					href = "drawable://" + R.drawable.head_female;
				} else {
					href = "drawable://" + R.drawable.head_male;
				}
			}
		} else {

			if (sex != null && sex.equals("2")) {
				href = "drawable://" + R.drawable.head_inactive_female;
			} else {
				href = "drawable://" + R.drawable.head_default_male;
			}

		}
		ImageUtil.showNetWorkRoundImage(href, head,options);
		return href;
	}

	/**
	 * 显示通讯录详情
	 * 
	 * @param userId
	 * @param head
	 */
	public void showContactDetailHead(String userId, ImageView head,
			ShowHeadResult result) {
		// Holds the stored state so that showDetailHead can compare it with the incoming result.
		ShowHeadResult oldResult = new ShowHeadResult();
		try {
			Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();
			User user = userDao.queryForId(Long.parseLong(userId));
			if (user == null) {
				// With no local user row, the caller's result is drawn directly; if that is also
				// null, the normal-header URL is used.
				this.showListHead(result, head, Long.parseLong(userId));
				return;
			} else {
				oldResult.setActivated(user.isActivated());
				oldResult.setHasPhoto(user.isHasPhoto());
				oldResult.setUserId(Long.parseLong(userId));
				oldResult.setSex(user.getSex());
			}
		} catch (Exception e) {
			// On any failure, including a non-numeric userId, the error is logged and the code
			// still goes on to showDetailHead.
			Log.e(SeuUtil.SUDY_TAG, e.getMessage());
		}

		this.showDetailHead(oldResult, head,result);
	}

	/**
	 * 显示好友详情
	 * 
	 * @param userId
	 * @param head
	 */
	public void showFriendDetailHead(String userId, ImageView head,
			ShowHeadResult result) {
		ShowHeadResult oldResult = new ShowHeadResult();
		try {
			Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();
			User user = userDao.queryForId(Long.parseLong(userId));
			if (user == null) {

				Dao<Friend, Long> friendDao = DBHelper.getInstance(mCtx)
						.getFriendDao();
				QueryBuilder<Friend, Long> builder = friendDao.queryBuilder();
				// Friends are matched on their userId column, not on the friend table's own key.
				Friend friend = builder.where().eq("userId", userId)
						.queryForFirst();
				if (friend == null) {
					ImageUtil
							.showNetWorkRoundImage(
									"drawable://" + R.drawable.head_default_male,
									head,options);
					return;
				} else {
					// The old values must be captured before the friend row's sex is overwritten
					// by a known new sex, so showDetailHead can compare old and new.
					oldResult.setActivated(friend.isActivated());
					oldResult.setHasPhoto(friend.isHasPhoto());
					oldResult.setUserId(Long.parseLong(userId));
					oldResult.setSex(friend.getSex());
					
					// Only a known new sex is saved, so a null sex never clears the stored value.
					if (result.getSex() != null) {
						friend.setSex(result.getSex());
						friendDao.update(friend);
					}
				}
			} else {
				oldResult.setActivated(user.isActivated());
				oldResult.setHasPhoto(user.isHasPhoto());
				oldResult.setUserId(Long.parseLong(userId));
				oldResult.setSex(user.getSex());
			}

		} catch (Exception e) {
			Log.e(SeuUtil.SUDY_TAG, e.getMessage());
		}

		this.showDetailHead(oldResult, head,result);
	}



	/**
	 * 显示头像
	 * 
	 * @param head
	 */
	public void showDetailHead(ShowHeadResult oldResult, ImageView head,
			ShowHeadResult result) {

		// result must be non-null here, because its photo flag and sex are read without a check.
		if (oldResult.isActivated()&&oldResult.isHasPhoto()) {
			if (!result.isHasPhoto()) {// 新数据无图片且性别有变化时才刷新
				if(result.getSex()!=null && !result.getSex().equals(oldResult.getSex())){
					// Drawn with the new result's own activated and photo flags, not the stored
					// ones.
					this.showListHead(result,
							head, oldResult.getUserId());
				}
			}
		} else {
			// 未激活或无图片
			if(result.getSex()!=null && !result.getSex().equals(oldResult.getSex())){
				// The new result keeps the stored activated and photo flags, so only the sex
				// affects which default drawable is chosen; this also changes the caller's object.
				result.setActivated(oldResult.isActivated());
				result.setHasPhoto(oldResult.isHasPhoto());
				this.showListHead(result,
						head, oldResult.getUserId());
			}			
		}
	}

	/**
	 * 普通显示头像
	 * 
	 * @param userId
	 * @param head
	 */
	public void showNormalDetailHead(String userId, ImageView head) {

		// userId must be non-null; an empty string is looked up as id 0.
		if (userId.equals("")) {
			userId = "0";
		}
		ShowHeadResult  result = null;
		try {
			Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();
			User user = userDao.queryForId(Long.parseLong(userId));
			if (user == null) {

				Dao<Friend, Long> friendDao = DBHelper.getInstance(mCtx)
						.getFriendDao();
				QueryBuilder<Friend, Long> builder = friendDao.queryBuilder();
				Friend friend = builder.where().eq("userId", userId)
						.queryForFirst();
				// Neither table knows this id, so the server's normal header is shown instead of a
				// local default.
				if (friend == null) {
					ImageUtil
							.showNetWorkRoundImage(
									Urls.ShowNormalHeader_Url + "?userId="
											+ userId, head,options);
					return;
				} else {
					result = new ShowHeadResult();
					result.setActivated(friend.isActivated());
					result.setHasPhoto(friend.isHasPhoto());
					result.setUserId(Long.parseLong(userId));
					result.setSex(friend.getSex());
				}
			} else {
				result = new ShowHeadResult();
				result.setActivated(user.isActivated());
				result.setHasPhoto(user.isHasPhoto());
				result.setUserId(Long.parseLong(userId));
				result.setSex(user.getSex());
			}

		} catch (Exception e) {
			Log.e(SeuUtil.SUDY_TAG, e.getMessage());
		}

		// A null result, left when a lookup fails, leads to the normal-header URL; userId must
		// still parse as a long here, or this line throws.
		this.showListHead(result, head,Long.parseLong(userId));
	}

	/**
	 * 获取当前用户头像
	 * 
	 * @return
	 */
	public static String getMyHeadUrl() {

		// Uses the same decision table as the five-argument showListHead, but for the current
		// user, and it only returns the href without displaying it.
		String href = null;

		User user = SeuMobileUtil.getCurrentUser();
		if (user == null) {
			href = "drawable://" + R.drawable.head_default_male;
		} else {
			if (user.isActivated()) {
				if (user.isHasPhoto()) {
					String sex = user.getSex();
					href = Urls.ShowHeaderIcon_Url + "?userId=" + user.getId() + "&sex="
							+ sex;
				} else {
					if (user.getSex() != null && user.getSex().equals("2")) {
						href = "drawable://" + R.drawable.head_female;
					} else {
						href = "drawable://" + R.drawable.head_male;
					}
				}
			} else {

				if (user.getSex() != null && user.getSex().equals("2")) {
					href = "drawable://" + R.drawable.head_inactive_female;
				} else {
					href = "drawable://" + R.drawable.head_default_male;
				}
			}

		}
		return href;
	}

	/**
	 * The map is keyed by boxed Long ids, so the lint hint that suggests SparseArray is
	 * suppressed.
	 */
	@SuppressLint("UseSparseArrays")
	public Map<Long, ShowHeadResult> queryShowHeadResult(String[] userIds) {

		Map<Long, ShowHeadResult> maps = new HashMap<Long, ShowHeadResult>();
		try {
			if (userIds == null || userIds.length == 0) {
				return maps;
			}

			Dao<User, Long> userDao = DBHelper.getInstance(mCtx).getUserDao();

			// One placeholder per id; for three ids the loop gives "?,?,?," and the trim removes
			// the trailing comma, giving "?,?,?".
			String places = "";
			for (int i = 0; i < userIds.length; i++) {
				places += "?,";
			}
			if (places.length() > 1) {
				places = places.substring(0, places.length() - 1);
			}
			// The first select returns ids that have a user row, preferring user values over any
			// joined friend; the second adds ids found only among friends. Columns come back in
			// the order id, sex, isActivated, hasPhoto.
			String sql = "select u.id,"
					+ " CASE "
					+ " WHEN u.id is not null THEN u.sex else f.sex END as 'sex',"
					+ "CASE " + " WHEN u.id is not null THEN u.isActivated else"
					+ " f.isActivated END as 'isActivated'," + "CASE"
					+ " WHEN u.id is not null THEN u.hasPhoto"
					+ " else f.hasPhoto END as 'hasPhoto' "
					+ " from t_m_user u left join t_m_friend f on u.id = f.userId "
					+ " where u.id in (" + places + ")"
					+ " UNION ALL "
					+ " select f.userId, "
					+ " CASE "
					+ " WHEN u.id is not null THEN u.sex else f.sex END as 'sex',"
					+ "CASE "
					+ " WHEN u.id is not null THEN u.isActivated else "
					+ " f.isActivated END as 'isActivated'," + "CASE"
					+ " WHEN u.id is not null THEN u.hasPhoto"
					+ " else f.hasPhoto END as 'hasPhoto' "
					+ "from  t_m_friend f left join t_m_user u on u.id = f.userId "
					+ "where u.id is null and (f.userId in (" + places + "))";

			// 两段查询各需一组参数
			String[] userIdss = new String[2 * userIds.length];
			// The id list is copied twice, once for each IN clause; ids {"5","7"} become
			// {"5","7","5","7"}.
			System.arraycopy(userIds, 0, userIdss, 0, userIds.length);
			System.arraycopy(userIds, 0, userIdss, userIds.length,
					userIds.length);
			GenericRawResults<String[]> results = userDao.queryRaw(sql,
					userIdss);
			for (String[] result : results) {
				ShowHeadResult su = new ShowHeadResult();
				su.setUserId(Long.parseLong(result[0]));
				su.setSex(result[1]);
				// Any value other than "0" counts as true.
				su.setActivated(!result[2].equals("0"));
				su.setHasPhoto(!result[3].equals("0"));
				// Repeated rows for the same id, for example one user with several friend rows,
				// overwrite each other and the last one is kept.
				maps.put(su.getUserId(), su);
			}

		} catch (SQLException e) {
			Log.e("??", e.getMessage());
			e.printStackTrace();
		}
		// On an SQLException the rows read so far are still returned.
		return maps;
	}
	
	/**
	 * 首页头像的显示
	 * @param user
	 * @param head
	 * @return
	 */
	public String showIndexHead(User user, ImageView head){
		String href = null;
		// user must be non-null; unlike the list methods, the activated flag is ignored and any
		// user without a photo gets the index drawable.
		if (user.isHasPhoto()) {
			String sex = user.getSex();
			href = Urls.ShowHeaderIcon_Url + "?userId=" + user.getId() + "&sex="
					+ sex;			
		} else {
			href = "drawable://" + R.drawable.head_index;
		}
		ImageUtil.showNetWorkRoundImage(href, head, options);
		return href;
	}

}
