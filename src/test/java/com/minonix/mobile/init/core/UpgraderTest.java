/*
 * Robolectric tests of Upgrader.init, the start-up data step that reads the version recorded under
 * "Base_Line" and then builds the database, runs the patches after that version, or asks to clear
 * data. start() builds a MainActivity, and its setup runs the step with the app's own Initializer.
 * prepare() then adds a user, drops the chat table, records a chosen version and swaps in an
 * Initializer that notes each saved version in saved; after that a test calls Upgrader.init
 * itself. Upgrader.initer and Urls.NeedWifiWidget are static, so start() resets one and a finally
 * block restores the other, and no test leaks its setup into the next.
 */
package com.minonix.mobile.init.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.patches.Initializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start-up data step that MainActivity runs.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgraderTest {

    /**
     * The activity from the latest start(); the helpers below use it as their Context, so start()
     * must run before any of them.
     */
    private MainActivity main;
    /**
     * Versions handed to saveVersion by prepare's Initializer, in call order; JUnit makes a new
     * instance per test, so this starts empty each time.
     */
    private final List<String> saved = new ArrayList<String>();

    @Before
    public void setUp() {
        // Resets the current user before each test, so no test starts with one left behind by
        // another.
        SeuMobileUtil.clearCurrentUser();
    }

    /** Starts the app afresh, which runs the step with the app's Initializer. */
    private void start() {
        // The field is static: clearing it makes the start use the app's Initializer, not a
        // recording one installed by an earlier prepare().
        Upgrader.initer = null;
        // setup() takes the activity through its start-up callbacks, and the data step runs during
        // them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Dao<User, Long> users() throws Exception {
        return DBHelper.getInstance(main).getUserDao();
    }

    private List<String[]> rows(String sql) throws Exception {
        // queryRaw gives every column as a String, which is why the counts below are compared as
        // text, e.g. "37".
        return users().queryRaw(sql).getResults();
    }

    /** Each row as "id name". */
    private List<String> pairs(String sql) throws Exception {
        List<String> result = new ArrayList<String>();
        for (String[] row : rows(sql)) {
            // A row (-10, 黑名单) becomes "-10 黑名单", so a whole table can be checked with one list.
            result.add(row[0] + " " + row[1]);
        }
        return result;
    }

    private PreferenceUtil pref() {
        return PreferenceUtil.getInstance(main);
    }

    private void addUser() throws Exception {
        User user = new User();
        user.setId(1001);
        user.setUserName("张明");
        users().create(user);
    }

    /**
     * A started app whose database holds one user and lacks the chat table, with `version`
     * recorded; the Initializer notes each version it records.
     */
    private void prepare(String version) throws Exception {
        start();
        addUser();
        // With the chat table gone, hasChatTable() shows afterwards whether a patch or a rebuild
        // touched the schema.
        users().executeRaw("drop table t_m_chat");
        // Written after start(), so it replaces the version the start itself recorded.
        pref().savePersistSys("Base_Line", version);
        // Installed only after the start, so only the test's own Upgrader.init calls record into
        // saved.
        Upgrader.initer = new Initializer(main) {
            @Override
            public void saveVersion(String newVersion) {
                saved.add(newVersion);
                // Still delegates, so the version really is recorded and Base_Line can be checked
                // as well as saved.
                super.saveVersion(newVersion);
            }
        };
    }

    private boolean hasChatTable() throws Exception {
        return !rows("select name from sqlite_master where name = 't_m_chat'").isEmpty();
    }

    @Test
    public void withNoVersionRecordedTheStartBuildsTheDatabase() throws Exception {
        start();
        assertEquals("21.3", pref().queryPersistSysString("Base_Line"));
        assertEquals("37", rows("select count(*) from sqlite_master where type='table' and name like 't_m_%'").get(0)[0]);
        assertEquals(Arrays.asList("-10 黑名单", "-1 我的好友"), pairs("select id, name from t_m_group order by id"));
        assertEquals(Arrays.asList("1 新闻展示", "3 应用导航"), pairs("select id, name from t_m_component order by id"));

        // a prepared database is built again, and the wifi flag adds its component
        addUser();
        pref().savePersistSys("Base_Line", "");
        int wifi = Urls.NeedWifiWidget;
        // Static flag, restored in finally even if start() throws, so later tests see its former
        // value.
        Urls.NeedWifiWidget = 1;
        try {
            start();
        } finally {
            Urls.NeedWifiWidget = wifi;
        }
        assertEquals(0, users().countOf());
        assertEquals(Arrays.asList("1 新闻展示", "3 应用导航", "4 校园网络认证"),
                pairs("select id, name from t_m_component order by id"));
        assertEquals("21.3", pref().queryPersistSysString("Base_Line"));
    }

    @Test
    public void anOlderVersionRunsThePatchesAfterItInOrderAndKeepsRows() throws Exception {
        prepare("21.3");
        // At the current version nothing runs: no version is saved and the dropped table stays
        // dropped.
        assertTrue(Upgrader.init(main));
        assertTrue(saved.isEmpty());
        assertFalse(hasChatTable());

        pref().savePersistSys("Base_Line", "21");
        assertTrue(Upgrader.init(main));
        // From 21, each later patch runs in ascending order and saves its own version as it
        // finishes.
        assertEquals(Arrays.asList("21.1", "21.2", "21.3"), saved);
        assertEquals("21.3", pref().queryPersistSysString("Base_Line"));
        assertEquals("张明", users().queryForId(1001L).getUserName());
        assertTrue(hasChatTable());
    }

    @Test
    public void aVersionNoPatchReachesAsksToClearDataAndFailsUntilConfirmed() throws Exception {
        prepare("19");
        // 19 is older than any patch reaches, so init returns false, shows the dialog and leaves
        // the data and the version untouched.
        assertFalse(Upgrader.init(main));

        assertTrue(saved.isEmpty());
        assertEquals("19", pref().queryPersistSysString("Base_Line"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("版本更新需要清理数据，是否继续？", shadowOf(dialog).getMessage().toString());
        assertEquals(1, users().countOf());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmed clear runs on the main looper; idling it runs that work before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, users().countOf());
        assertTrue(hasChatTable());
        // The rebuild saves only the final version, not each patch's version.
        assertEquals(Arrays.asList("21.3"), saved);
        assertEquals("21.3", pref().queryPersistSysString("Base_Line"));
    }

    @Test
    public void anUpgradeAsksTheNamedCustomUpgraderRegister() throws Exception {
        prepare("21");
        // the register refuses an installation under another package
        Context other = new ContextWrapper(main) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        };
        try {
            Upgrader.init(other);
            fail();
        } catch (RuntimeException e) {
            assertEquals("现场版本不是com.minonix.jxt.nfls.parents", e.getMessage());
        }
        // The package check fails before any patch saves a version.
        assertTrue(saved.isEmpty());
    }
}
