/*
 * Robolectric test of browsing the contact tree in ContactActivity after StandIn.loginAs. The
 * helpers read row names from the list adapter, wait until those names match and rows are laid
 * out, and tap a row by position. The test goes down two department levels, checking that the
 * breadcrumb HorizontalListView gains one entry per level. It checks that the search action
 * carries the current department id, then cuts back through a breadcrumb. Finally it climbs back
 * with the title-bar arrow and the back key until the activity finishes at the root.
 */
package com.minonix.iportal.app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.minonix.iportal.R;
import com.minonix.iportal.StandIn;
import com.minonix.iportal.view.HorizontalListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactActivityTest {

	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop();
	}

	/** The names of the rows a list shows. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every adapter item is cast to ContactItem, so any other item type fails the test
			// here.
			names.add(((ContactItem) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private static void await(final ListView list, String... expected) throws Exception {
		final List<String> want = Arrays.asList(expected);
		// The adapter can hold the new names before the ListView has created child views, and tap
		// needs those children, so both conditions are required.
		StandIn.idleUntil(() -> names(list).equals(want) && list.getChildCount() > 0);
	}

	private static void tap(ListView list, int position) {
		// getChildAt counts visible rows, so it matches position only while the list is scrolled
		// to the top.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	@Test
	public void browsesDownAndBackUp() throws Exception {
		StandIn.loginAs("13900000001");
		ContactActivity activity = Robolectric.buildActivity(ContactActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listview_contact);
		HorizontalListView path = (HorizontalListView) activity.findViewById(R.id.horizontallistview_contact);

		// the teacher's own departments come before the top departments
		await(list, "高一(1)班", "行政办公室", "南京外国语学校", "行政办公室");
		assertEquals(0, path.getAdapter().getCount());

		// Position 2 is the first top department, and opening it must list its sub-departments.
		tap(list, 2);
		await(list, "高一(1)班", "高一(2)班");
		tap(list, 1);
		// members in pinyin order, each with an avatar
		await(list, "陈静", "王芳", "赵强");
		// Two levels have been opened, so the breadcrumb holds two entries.
		assertEquals(2, path.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.contact_item_head).getVisibility());

		// the title bar's search is for the current department
		activity.findViewById(R.id.right_seu_actionbar).performClick();
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(SearchContactActivity.class.getName(), search.getComponent().getClassName());
		// The search intent must carry 12, the id of the department whose members are listed. The
		// default of -1 is returned only when the extra is missing.
		assertEquals(12L, search.getLongExtra(ContactActivity.DEPTID, -1));

		// tapping the first breadcrumb cuts the path back to it
		path.performItemClick(null, 0, 1);
		await(list, "高一(1)班", "高一(2)班");
		assertEquals(1, path.getAdapter().getCount());
		tap(list, 0);
		await(list, "李华", "张明");

		// the back arrow and the back key go up one level, and close the page at the root
		activity.findViewById(R.id.left_seu_actionbar).performClick();
		// The back arrow must go up one level, from a department's members to the list of its
		// sibling departments.
		await(list, "高一(1)班", "高一(2)班");
		activity.onBackPressed();
		await(list, "高一(1)班", "行政办公室", "南京外国语学校", "行政办公室");
		assertEquals(0, path.getAdapter().getCount());
		// At the root the back key finishes the activity instead of climbing further.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
