/*
 * Helpers shared by the profile-page tests. opened and returnTo pass Intents and results between
 * two Robolectric activities. save and tapRow drive the UI, text and rows read it back, and me
 * exposes the server's user record so tests can change or check it directly. All helpers work on
 * activities the caller has already set up.
 */
package com.minonix.iportal.my;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.StandIn;
import com.minonix.iportal.app.contact.ContactSomeOneItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Steps shared by the tests of the profile pages; rows also serves the contact details test. */
public class MyTesting {

	/** The screen that from opened last, started from the Intent it sent. */
	static <T extends Activity> T opened(Activity from, Class<T> cls) {
		// getNextStartedActivityForResult takes the intent off the shadow's queue, so each
		// startActivityForResult call can be opened only once.
		return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Hands the finished screen's result back to the screen that opened it. */
	static void returnTo(Activity from, Activity editor) {
		// The editor's own intent is passed as the request, which lets the shadow match it to the
		// original startActivityForResult call.
		shadowOf(from).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	/** Taps 保存 in the title bar and waits for the screen to close. */
	static void save(Activity editor) throws Exception {
		editor.findViewById(R.id.right_seu_actionbar).performClick();
		// The wait ends only when the editor calls finish, so a save that fails without finishing
		// makes the wait run out.
		StandIn.idleUntil(editor::isFinishing);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** "name content" of each row of a list, or nothing when the list is hidden. */
	public static List<String> rows(Activity activity, int id) {
		ListView list = (ListView) activity.findViewById(id);
		List<String> rows = new ArrayList<String>();
		// Visibility is part of the loop condition, so a hidden list gives an empty result without
		// its adapter being read.
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
			ContactSomeOneItem item = (ContactSomeOneItem) list.getAdapter().getItem(i);
			// Each adapter item must be a ContactSomeOneItem; a row reads, for example, "name
			// content" with one space between the two parts.
			rows.add(item.getName() + " " + item.getContent());
		}
		return rows;
	}

	static void tapRow(Activity activity, int listId, String row) {
		ListView list = (ListView) activity.findViewById(listId);
		// The position comes from the same "name content" strings that rows builds, so the caller
		// passes a row exactly as rows reports it.
		int position = rows(activity, listId).indexOf(row);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The stand-in's record of user 1001. */
	static JSONObject me() throws Exception {
		// The user record is the first entry of the server database's users array; changes to it
		// show up in later server responses.
		return StandIn.server.db.getJSONArray("users").getJSONObject(0);
	}
}
