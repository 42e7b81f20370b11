/*
 * Checks contact search by driving SearchContactActivity under Robolectric. Each test starts
 * StandIn, logs in, builds the activity for one department id and types queries into its search
 * field. It then reads the listed names through ContactActivityTest.names. It also follows a
 * tapped result into the detail screen and checks the result the activity returns when going back.
 */
package com.minonix.iportal.app.contact;

import static com.minonix.iportal.app.contact.ContactActivityTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.minonix.iportal.R;
import com.minonix.iportal.StandIn;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchContactActivityTest {

	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop();
	}

	/**
	 * Builds the activity through create, start and resume, with the department id as the
	 * ContactActivity.DEPTID extra.
	 */
	private static SearchContactActivity open(long deptId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchContactActivity.class)
				.putExtra(ContactActivity.DEPTID, deptId);
		return Robolectric.buildActivity(SearchContactActivity.class, intent).setup().get();
	}

	/** Types the query and returns the names listed. */
	private static List<String> search(Activity activity, String query) {
		((EditText) activity.findViewById(R.id.search_contact_edittext)).setText(query);
		// Setting the text is enough to refilter, because the list is read straight after it with
		// no idling.
		return names((ListView) activity.findViewById(R.id.search_contact_listview));
	}

	@Test
	public void findsMembersOfTheDepartmentAndItsSubDepartments() throws Exception {
		StandIn.loginAs("13900000001");
		SearchContactActivity school = open(1);
		// Each query returns only matching members of department 1, so the result for one
		// character has a single name.
		assertEquals(Arrays.asList("王芳"), search(school, "王"));
		// An empty query lists nobody rather than every member.
		assertEquals(Collections.emptyList(), search(school, ""));
		assertEquals(Arrays.asList("李华"), search(school, "李"));

		((ListView) school.findViewById(R.id.search_contact_listview)).performItemClick(null, 0, 0);
		// Position 0 is the only row left by the previous search, so the detail screen opens for
		// that member, whose userId extra is 1002.
		Intent detail = shadowOf(school).getNextStartedActivity();
		assertEquals(ContactSomeOneDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1002L, detail.getLongExtra("userId", 0));

		// Going back must both set RESULT_OK and finish, so the caller gets a result it can act
		// on.
		school.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(school).getResultCode());
		assertTrue(school.isFinishing());

		// another department has no such member; the root searches every department
		assertEquals(Collections.emptyList(), search(open(2), "李"));
		// 张明 belongs to two departments and is listed once
		assertEquals(Arrays.asList("张明"), search(open(0), "张"));
	}
}
