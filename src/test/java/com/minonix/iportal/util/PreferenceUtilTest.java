/*
 * Tests PreferenceUtil's stores. System values and the logged-in user's values each have a
 * persistent and a cache store, and the legacy PREFERENCE_SUDY file is separate from all of them.
 * The user stores are chosen by the userId in the stored login_user JSON, so login only has to
 * rewrite that preference to switch users.
 */
package com.minonix.iportal.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final PreferenceUtil pref = PreferenceUtil.getInstance(ctx);

	private void login(String userId) {
		// Writes only the userId and username fields; that is enough for the user stores to pick
		// up the user.
		pref.savePersistSys("login_user", "{\"userId\":\"" + userId + "\",\"username\":\"张明\"}");
	}

	@Test
	public void missingValuesReadAsDefaults() {
		assertEquals("", pref.queryPersistSysString("Base_Line"));
		assertEquals(0, pref.queryPersistSysLong("Last_Login_User_Id"));
		// Unlike the other missing strings, which read "", this cache key reads "0".
		assertEquals("0", pref.queryCacheSysString(SettingManager.RefreshMsg_nfls));
		assertEquals("", pref.queryPersistUserString("general_contact"));
		assertEquals(0, pref.queryCacheUserLong("QUERY_SESSION_LIST"));
	}

	@Test
	public void persistentAndCacheStoresAreSeparate() {
		pref.savePersistSys("k", "persist");
		pref.saveCacheSys("k", "cache");
		// The same key holds different values in the persistent and cache stores, so neither write
		// overwrites the other.
		assertEquals("persist", pref.queryPersistSysString("k"));
		assertEquals("cache", pref.queryCacheSysString("k"));
		// The legacy file is another store again.
		assertEquals("", PreferenceUtil.getSharedPreferences(ctx, PreferenceUtil.PREFERENCE_SUDY).getString("k", ""));
	}

	@Test
	public void userStoresBelongToTheLoggedInUser() {
		login("1001");
		pref.savePersistUser("general_contact", "1002");
		pref.saveCacheUser("QUERY_SESSION_LIST", 5L);
		// A value saved for the user is not visible under the same key in the system store.
		assertEquals("", pref.queryPersistSysString("general_contact"));

		login("1002");
		// Switching to user 1002 shows neither of 1001's values, in the persistent store or in the
		// cache store.
		assertEquals("", pref.queryPersistUserString("general_contact"));
		assertEquals(0, pref.queryCacheUserLong("QUERY_SESSION_LIST"));

		login("1001");
		// Both values return when 1001 is the login user again, so logging in as another user
		// keeps them.
		assertEquals("1002", pref.queryPersistUserString("general_contact"));
		assertEquals(5L, pref.queryCacheUserLong("QUERY_SESSION_LIST"));
	}
}
