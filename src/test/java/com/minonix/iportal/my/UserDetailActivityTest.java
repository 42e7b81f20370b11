/*
 * Checks the read-only profile page of the logged-in user. The test first removes the Field4
 * property from the server's teacher config, then opens the page. It checks the name, organisation
 * and filtered contact rows, plus the arrow and share icon of one row. Finally it opens the
 * editor, changes the server record and returns RESULT_OK so the page reloads.
 */
package com.minonix.iportal.my;

import static com.minonix.iportal.my.MyTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.minonix.iportal.R;
import com.minonix.iportal.StandIn;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UserDetailActivityTest {

	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	@Test
	public void showsMyDetailsFilteredByTheConfigAndReloadsAfterEditing() throws Exception {
		// the configuration of teachers no longer lists the short number
		JSONArray props = StandIn.server.db.getJSONObject("config").getJSONObject("properties").getJSONArray("teacher");
		// Field4 is removed before logging in and opening the page, so the short-number row is
		// expected to be missing.
		for (int i = 0; i < props.length(); i++) {
			if (props.getJSONObject(i).getString("name").equals("Field4")) {
				props.remove(i);
			}
		}
		StandIn.loginAs("13900000001");
		UserDetailActivity detail = Robolectric.buildActivity(UserDetailActivity.class).setup().get();
		// Details arrive asynchronously; the first phone row marks the point where all three lists
		// can be read.
		StandIn.idleUntil(() -> rows(detail, R.id.userdetail_simplelistview_phone).size() > 0);

		assertEquals("张明", text(detail, R.id.contact_some_one_name_view));
		assertEquals("高一(1)班   行政办公室", text(detail, R.id.contact_some_one_org_view));
		List<String> phones = rows(detail, R.id.userdetail_simplelistview_phone);
		assertTrue(phones.containsAll(Arrays.asList("默认手机 13900000001", "办公电话 025-83000001",
				"宿舍电话 025-83000101", "家庭电话 025-84000001")));
		assertFalse(phones.contains("手机短号 661001"));
		assertTrue(rows(detail, R.id.userdetail_simplelistview_email).containsAll(
				Arrays.asList("默认邮箱 zhangming@school.example", "工作邮箱 zm@school.example")));
		assertEquals(Arrays.asList("QQ 10001001"), rows(detail, R.id.userdetail_simplelistview_livemsg));
		// read only here: no arrow; the visibility icon follows the entry's shares
		ListView list = (ListView) detail.findViewById(R.id.userdetail_simplelistview_phone);
		// A fresh view is built for the row's position, so the checks below do not depend on which
		// rows the ListView has laid out.
		View row = list.getAdapter().getView(phones.indexOf("家庭电话 025-84000001"), null, list);
		assertEquals(View.INVISIBLE, row.findViewById(R.id.my_detail_arrow).getVisibility());
		// getCreatedFromResId shows which drawable resource the share icon was made from; for this
		// entry it is limit_some_open.
		assertEquals(R.drawable.limit_some_open,
				shadowOf(((ImageView) row.findViewById(R.id.my_detail_share)).getDrawable()).getCreatedFromResId());

		detail.findViewById(R.id.userdetail_edit_textview).performClick();
		// The edit action must use startActivityForResult; otherwise this queue is empty.
		ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(EditUserDetailActivity.class.getName(), edit.intent.getComponent().getClassName());
		// Entry 2 of the server record is the QQ value, as the final wait on "QQ 20002002" shows.
		me().getJSONArray("entries").getJSONObject(2).put("value", "20002002");
		// No editor is run: a RESULT_OK with null data is enough to make the page fetch the
		// details again.
		shadowOf(detail).receiveResult(edit.intent, Activity.RESULT_OK, null);
		StandIn.idleUntil(() -> rows(detail, R.id.userdetail_simplelistview_livemsg).contains("QQ 20002002"));
	}
}
