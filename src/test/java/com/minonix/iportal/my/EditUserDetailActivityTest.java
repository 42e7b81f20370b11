/*
 * Checks the profile editor, EditUserDetailActivity, and the screens it opens for each field: self
 * intro, sex, dormitory, phone entries, name and photo. Each test goes from the editor into a
 * child screen, fills it and saves. It then returns the result through MyTesting's returnTo and
 * checks both the text on the editor and the stored attrs that me() reads back. Visibility choices
 * come from the shares_other_attributes preference, which must be loaded before the share popup is
 * used.
 */
package com.minonix.iportal.my;

import static com.minonix.iportal.my.MyTesting.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.minonix.iportal.R;
import com.minonix.iportal.StandIn;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditUserDetailActivityTest {
	/**
	 * Built in setUp, which waits until the phone rows hold the seeded home phone, so each test
	 * starts from a fully loaded page.
	 */
	private EditUserDetailActivity edit;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StandIn.loginAs("13900000001");
		edit = Robolectric.buildActivity(EditUserDetailActivity.class).setup().get();
		StandIn.idleUntil(() -> rows(edit, R.id.userdetail_simplelistview_phone).contains("家庭电话 025-84000001"));
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	/**
	 * Reads one attribute object, with its value and shares, from the current user's data as me()
	 * returns it.
	 */
	private static JSONObject attr(String id) throws Exception {
		return me().getJSONObject("attrs").getJSONObject(id);
	}

	/** Once the options are loaded, ticks these rows of the visibility choice and confirms. */
	private static void pickShares(Activity editor, int rowId, int... positions) throws Exception {
		// The share popup is filled from this preference, so ticking rows before it has loaded
		// would find no options.
		StandIn.idleUntil(() -> PreferenceUtil.getInstance(editor).queryPersistUserString("shares_other_attributes").length() > 0);
		editor.findViewById(rowId).performClick();
		SelectTypeSharePopupWindow popup = opened(editor, SelectTypeSharePopupWindow.class);
		for (int position : positions) {
			((ListView) popup.findViewById(R.id.my_select_list)).performItemClick(null, position, position);
		}
		// The action bar's right button confirms the ticked rows, and returnTo then delivers the
		// popup's result to the editor.
		popup.findViewById(R.id.right_seu_actionbar).performClick();
		returnTo(editor, popup);
	}

	@Test
	public void selfIntroIsSavedAndLongTextRefused() throws Exception {
		// opened returns the activity that this click started, of the class it is given.
		edit.findViewById(R.id.self_note_layout).performClick();
		UpdateSelfDescripActivity desc = opened(edit, UpdateSelfDescripActivity.class);
		ListView shares = (ListView) desc.findViewById(R.id.slistview_attribute_previliege);
		StandIn.idleUntil(() -> shares.getAdapter().getCount() == 4);
		EditText content = (EditText) desc.findViewById(R.id.update_self_view);
		// The text is 201 characters, one over the limit, so saving refuses it with a toast and
		// the screen stays open.
		content.setText(new String(new char[201]).replace('\0', '字'));
		desc.findViewById(R.id.right_seu_actionbar).performClick();
		assertEquals("输入的长度超过最大长度", ShadowToast.getTextOfLatestToast());
		assertFalse(desc.isFinishing());

		content.setText("热爱教育");
		shares.performItemClick(null, 2, 2); // 教师可见
		save(desc);
		returnTo(edit, desc);
		assertEquals("热爱教育", text(edit, R.id.self_note_content_view));
		assertEquals("半公开", text(edit, R.id.self_note_share_view));
		assertEquals("热爱教育", attr("selfIntro").getString("value"));
		// Row 2 of the share list is stored as t, and the editor shows it as 半公开.
		assertEquals("t", attr("selfIntro").getString("shares"));
	}

	@Test
	public void selfIntroOpenedWithoutSharesAsksBeforeGoingBack() throws Exception {
		// Built with no intent extras, so the screen has no shares passed in and must load its
		// share options itself.
		UpdateSelfDescripActivity desc = Robolectric.buildActivity(UpdateSelfDescripActivity.class).setup().get();
		ListView shares = (ListView) desc.findViewById(R.id.slistview_attribute_previliege);
		StandIn.idleUntil(() -> shares.getAdapter().getCount() == 4);
		desc.findViewById(R.id.left_seu_actionbar).performClick(); // hides the keyboard
		desc.findViewById(R.id.left_seu_actionbar).performClick();
		// Going back with no shares passed in counts as a change, so a dialog asks whether to
		// save.
		assertEquals("您有数据修改，是否保存？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void sexAndItsVisibilityAreSaved() throws Exception {
		edit.findViewById(R.id.sex_layout).performClick();
		UpdateSexActivity sex = opened(edit, UpdateSexActivity.class);

		sex.findViewById(R.id.updateselfino_type_layout).performClick();
		SelectTypeSharePopupWindow popup = opened(sex, SelectTypeSharePopupWindow.class);
		((ListView) popup.findViewById(R.id.my_select_list)).performItemClick(null, 1, 1); // 女
		returnTo(sex, popup);

		// Ticking row 1 is stored as a and shown as 完全公开.
		pickShares(sex, R.id.updateselfino_share_layout, 1); // 完全公开

		save(sex);
		returnTo(edit, sex);
		assertEquals("女", text(edit, R.id.sex_content_textview));
		assertEquals("完全公开", text(edit, R.id.sex_share_view));
		// Picking row 1 of the sex popup, 女, is stored as the value 2.
		assertEquals("2", attr("Gender").getString("value"));
		assertEquals("a", attr("Gender").getString("shares"));
	}

	@Test
	public void dormitoryIsSaved() throws Exception {
		edit.findViewById(R.id.edit_dormitory_layout).performClick();
		UpdateDormitoryActivity dorm = opened(edit, UpdateDormitoryActivity.class);
		// Ticking rows 2 and 3 is stored as t,c, and two ticks still show as 半公开.
		pickShares(dorm, R.id.my_info_share_layout, 2, 3); // 教师可见, 班级可见
		((EditText) dorm.findViewById(R.id.my_info_value)).setText("教师公寓5-302");
		save(dorm);
		returnTo(edit, dorm);
		assertEquals("教师公寓5-302", text(edit, R.id.edit_dormitory_content_view));
		assertEquals("半公开", text(edit, R.id.dormitory_share_view));
		assertEquals("教师公寓5-302", attr("dormitory").getString("value"));
		assertEquals("t,c", attr("dormitory").getString("shares"));
	}

	@Test
	public void dormitoryThatCannotChangeShowsItsTip() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateDormitoryActivity.class)
				.putExtra("dormitoryContent", "教师公寓3-201").putExtra("dormitoryCanUpdateContent", false)
				.putExtra("cannotUpdateDormitoryContentTip", "宿舍由学校分配");
		// With dormitoryCanUpdateContent false, tapping the value shows the given tip in a dialog
		// instead of allowing an edit.
		UpdateDormitoryActivity dorm = Robolectric.buildActivity(UpdateDormitoryActivity.class, intent).setup().get();
		dorm.findViewById(R.id.my_info_value).performClick();
		assertEquals("宿舍由学校分配", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Opens the entry editor from the edit page: to add one when row is null. */
	private UpdateSelfInfoActivity editEntry(String row) throws Exception {
		// A null row means a new entry, opened from the add button; otherwise the row with that
		// exact text is tapped.
		if (row == null) {
			edit.findViewById(R.id.add_phone_view).performClick();
		} else {
			tapRow(edit, R.id.userdetail_simplelistview_phone, row);
		}
		return opened(edit, UpdateSelfInfoActivity.class);
	}

	/** Taps button, returns the result and waits for the phone rows to hold row, or not. */
	private void close(UpdateSelfInfoActivity info, int button, String row, boolean present) throws Exception {
		info.findViewById(button).performClick();
		// Saving and deleting finish only after the server answers, so the result is returned only
		// once the screen is finishing.
		StandIn.idleUntil(info::isFinishing);
		returnTo(edit, info);
		// The phone list reloads after the return, so the test waits until the row is present, or
		// absent, as expected.
		StandIn.idleUntil(() -> rows(edit, R.id.userdetail_simplelistview_phone).contains(row) == present);
	}

	@Test
	public void phoneEntriesAreAddedChangedAndDeleted() throws Exception {
		UpdateSelfInfoActivity info = editEntry(null);
		((EditText) info.findViewById(R.id.my_info_name)).setText("备用电话");
		((EditText) info.findViewById(R.id.my_info_value)).setText("13911112222");
		close(info, R.id.right_seu_actionbar, "备用电话 13911112222", true);

		// an entry of the configuration keeps its name and can't be deleted
		info = editEntry("办公电话 025-83000001");
		// For an entry from the configuration, the name field is disabled and the delete button is
		// hidden, so only the value can change.
		assertFalse(info.findViewById(R.id.my_info_name).isEnabled());
		assertFalse(info.findViewById(R.id.my_info_delete).isShown());
		((EditText) info.findViewById(R.id.my_info_value)).setText("025-83000009");
		close(info, R.id.right_seu_actionbar, "办公电话 025-83000009", true);
		assertEquals("025-83000009", attr("ContactTel").getString("value"));

		info = editEntry("备用电话 13911112222");
		close(info, R.id.my_info_delete, "备用电话 13911112222", false);
		// Adding and then deleting the extra phone leaves three entries on the server.
		assertEquals(3, me().getJSONArray("entries").length());

		// a reload that the server refuses leaves no stale rows on screen
		ListView phones = (ListView) edit.findViewById(R.id.userdetail_simplelistview_phone);
		// The list must show rows first, so that the check below proves the refused reload emptied
		// it.
		assertFalse(phones.getChildCount() == 0);
		info = editEntry("办公电话 025-83000009");
		((EditText) info.findViewById(R.id.my_info_value)).setText("025-83000008");
		info.findViewById(R.id.right_seu_actionbar).performClick();
		StandIn.idleUntil(info::isFinishing);
		// The URL is changed only after the save has finished and before returnTo, so the reload
		// that returning starts is the request it affects.
		Urls.FindUserAttribute_URL = StandIn.server.base + "user/attribute/show?userId=9";
		returnTo(edit, info);
		StandIn.idleUntil(() -> phones.getChildCount() == 0);
	}

	@Test
	public void nameIsSavedAndReturned() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateUserNameActivity.class)
				.putExtra("userName", "张明");
		UpdateUserNameActivity name = Robolectric.buildActivity(UpdateUserNameActivity.class, intent).setup().get();
		((EditText) name.findViewById(R.id.username_edittext)).setText("张明远");
		save(name);
		// The name screen returns the new name as RESULT_OK with a userName extra, so the caller
		// can show it.
		assertEquals(Activity.RESULT_OK, shadowOf(name).getResultCode());
		assertEquals("张明远", shadowOf(name).getResultIntent().getStringExtra("userName"));
		// The saved name is also written into the persisted login_user JSON, not only sent to the
		// server.
		assertEquals("张明远", new JSONObject(PreferenceUtil.getInstance(name).queryPersistSysString("login_user"))
				.getString("username"));
		assertEquals("张明远", attr("userName").getString("value"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedPictureShowsAndIsUploaded() throws Exception {
		edit.findViewById(R.id.photo_layout).performClick();
		SelectPicPopupWindow pic = opened(edit, SelectPicPopupWindow.class);
		pic.findViewById(R.id.my_pic_gallery).performClick();
		// Choosing the gallery starts a GET_CONTENT request for images, whose result is fed back
		// below.
		Intent pick = shadowOf(pic).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		File gallery = new File(pic.getCacheDir(), "gallery.jpg");
		// A 60 by 60 JPEG in the cache directory serves as the picked image, and its bytes are
		// compared with the upload later.
		Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
				new FileOutputStream(gallery));
		// The picked file's Uri comes back as RESULT_OK data, which the popup then returns to the
		// editor.
		shadowOf(pic).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
		returnTo(edit, pic);
		assertNotNull(((ImageView) edit.findViewById(R.id.photo_view)).getDrawable());
		// The upload runs in the background, so the test waits until the server has a photo stored
		// under user 1001.
		StandIn.idleUntil(() -> StandIn.server.photos.containsKey(1001L));
		// The server must receive the file's bytes unchanged.
		assertArrayEquals(Files.readAllBytes(gallery.toPath()), StandIn.server.photos.get(1001L));
	}
}
