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
import org.robolectric.shadows.ShadowActivity;

/** Steps shared by the tests of the profile pages. */
class MyTesting {

	/** Logs in as 张明 (1001). */
	static void login() throws Exception {
		StandIn.loginAs("13900000001");
	}

	/** The screen that from opened last, started from the Intent it sent. */
	static <T extends Activity> T opened(Activity from, Class<T> cls, ShadowActivity.IntentForResult[] started) {
		started[0] = shadowOf(from).getNextStartedActivityForResult();
		return Robolectric.buildActivity(cls, started[0].intent).setup().get();
	}

	/** Hands the finished screen's result back to the screen that opened it. */
	static void returnTo(Activity from, ShadowActivity.IntentForResult started, Activity editor) {
		shadowOf(from).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	/** Taps 保存 in the title bar and waits for the screen to close. */
	static void save(Activity editor) throws Exception {
		editor.findViewById(R.id.right_seu_actionbar).performClick();
		StandIn.idleUntil(editor::isFinishing);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** "name content" of each row of a list. */
	static List<String> rows(Activity activity, int id) {
		ListView list = (ListView) activity.findViewById(id);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
			ContactSomeOneItem item = (ContactSomeOneItem) list.getAdapter().getItem(i);
			rows.add(item.getName() + " " + item.getContent());
		}
		return rows;
	}

	static void tapRow(Activity activity, int listId, String row) {
		ListView list = (ListView) activity.findViewById(listId);
		int position = rows(activity, listId).indexOf(row);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The stand-in's record of user 1001. */
	static JSONObject me() throws Exception {
		return StandIn.server.db.getJSONArray("users").getJSONObject(0);
	}
}
