package com.minonix.iportal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.mobile.init.core.Upgrader;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowHeadUtilTest {
	private Context ctx;
	private ShowHeadUtil util;
	private ImageView head;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		util = ShowHeadUtil.getInstance(ctx);
		head = new ImageView(ctx);
		SeuMobileUtil.clearCurrentUser();
	}

	/** The href, after checking that a placeholder it names is a drawable of the app. */
	private String shown(String href) {
		if (href.startsWith("drawable://")) {
			// The number after the prefix is parsed as a resource id, so a placeholder that does
			// not name a drawable fails here.
			int id = Integer.parseInt(href.substring("drawable://".length()));
			assertEquals("drawable", ctx.getResources().getResourceTypeName(id));
		}
		return href;
	}

	@Test
	public void picksTheHeadByStateSexAndPhoto() {
		// Only when both boolean flags are true is the header URL used, with userId and sex as
		// parameters. With the second flag false a placeholder is used, and with the first flag
		// false a placeholder is used even when the second is true. The sex value, "2", "1" or
		// null, changes which placeholder is returned.
		assertEquals(Urls.ShowHeaderIcon_Url + "?userId=7&sex=2", shown(util.showListHead(7, true, true, "2", head)));
		assertEquals("drawable://2130837910", shown(util.showListHead(7, true, false, "2", head)));
		assertEquals("drawable://2130837909", shown(util.showListHead(7, true, false, null, head)));
		assertEquals("drawable://2130838013", shown(util.showListHead(7, false, true, "2", head)));
		assertEquals("drawable://2130838012", shown(util.showListHead(7, false, false, "1", head)));
		// This overload takes the user id last and gives the normal-header URL with userId only.
		assertEquals(Urls.ShowNormalHeader_Url + "?userId=7", shown(util.showListHead(null, head, 7)));
		assertEquals("drawable://2130838012", shown(util.showContactListHead(null, head)));
		// With no current user, as setUp ensures, the own head is the same placeholder as a
		// contact with no data.
		assertEquals("drawable://2130838012", shown(ShowHeadUtil.getMyHeadUrl()));
		User index = new User();
		index.setId(7);
		assertEquals("drawable://2130837798", shown(util.showIndexHead(index, head)));
	}

	@Test
	public void queryShowHeadResultMergesUsersAndFriends() throws Exception {
		// Upgrader.initer is reset before init, so the initialisation runs again for this test's
		// context.
		Upgrader.initer = null;
		Upgrader.init(ctx);
		Dao<User, Long> users = DBHelper.getInstance(ctx).getUserDao();
		User user = new User();
		user.setId(1);
		user.setSex("2");
		user.setActivated(true);
		user.setHasPhoto(true);
		users.create(user);
		String insert = "insert into t_m_friend (id, userId, sex, isActivated, hasPhoto) values (?,?,?,?,?)";
		// Raw inserts put rows into t_m_friend, whose columns are userId, sex, isActivated and
		// hasPhoto; both friend rows are activated 0 and hasPhoto 0.
		users.executeRaw(insert, "1", "1", "1", "0", "0");
		users.executeRaw(insert, "2", "2", "1", "0", "0");

		Map<Long, ShowHeadResult> heads = util.queryShowHeadResult(new String[] { "1", "2", "3" });
		// Id 1 is a user and a friend, id 2 only a friend, and id 3 neither, so the result has two
		// entries.
		assertEquals(2, heads.size());
		// a user's own row wins over a friend row
		assertEquals("2", heads.get(1L).getSex());
		assertTrue(heads.get(1L).isActivated() && heads.get(1L).isHasPhoto());
		assertEquals("1", heads.get(2L).getSex());
		// Friend row 2 gives sex "1" and reads the stored zeros as false.
		assertFalse(heads.get(2L).isActivated() || heads.get(2L).isHasPhoto());
		// An empty id array gives an empty map.
		assertTrue(util.queryShowHeadResult(new String[0]).isEmpty());
	}
}
