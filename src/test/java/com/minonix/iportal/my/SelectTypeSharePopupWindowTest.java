/*
 * Tests the share-visibility picker. open stores four share options in user preferences, starts
 * the picker with the given ids ticked, and keeps its list in a field. tap clicks a position and
 * selected reads back the ticked ids concatenated in list order, so each assertion shows the whole
 * selection after one tap.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.minonix.iportal.R;
import com.minonix.iportal.util.PreferenceUtil;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectTypeSharePopupWindowTest {
	private ListView list;

	/**
	 * The options are stored in the order p, a, t, c, so list positions 0 to 3 map to those keys
	 * in every tap below.
	 */
	private String open(String... shares) {
		PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).savePersistUser("shares_other_attributes",
				"[{key:'p',name:'不公开'},{key:'a',name:'完全公开'},{key:'t',name:'教师可见'},{key:'c',name:'班级可见'}]");
		// Only the ids are set on these items; they describe which options start ticked.
		ArrayList<AttributesItem> current = new ArrayList<AttributesItem>();
		for (String id : shares) {
			AttributesItem item = new AttributesItem();
			item.setId(id);
			current.add(item);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectTypeSharePopupWindow.class)
				.putExtra("fromType", "phone").putExtra("option", 2).putExtra("shares", current);
		list = (ListView) Robolectric.buildActivity(SelectTypeSharePopupWindow.class, intent).setup().get()
				.findViewById(R.id.my_select_list);
		return selected();
	}

	/** The ids ticked in the list. */
	private String selected() {
		String ids = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			AttributesItem item = (AttributesItem) list.getAdapter().getItem(i);
			// Ids are appended in adapter order, so ticked t and c read "tc" whatever order they
			// were tapped in.
			ids += item.isSelect() ? item.getId() : "";
		}
		return ids;
	}

	private String tap(int position) {
		// A null view is passed; the picker's item-click handling must work from the position
		// alone.
		list.performItemClick(null, position, position);
		return selected();
	}

	@Test
	public void notPublicAndPublicAreExclusiveTheOthersCombine() {
		// Trace: "t", then tapping c gives "tc". Tapping a clears the others and gives "a".
		// Tapping t drops a and gives "t". Unticking t falls back to "p", c replaces p, and
		// tapping p leaves only "p". Opening with no shares also shows "p".
		assertEquals("t", open("t"));
		assertEquals("tc", tap(3));
		assertEquals("a", tap(1));
		assertEquals("t", tap(2));
		assertEquals("p", tap(2)); // nothing left: not public
		assertEquals("c", tap(3));
		assertEquals("p", tap(0));
		assertEquals("p", open());
	}
}
