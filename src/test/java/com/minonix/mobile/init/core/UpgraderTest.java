package com.minonix.mobile.init.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.PreferenceUtil;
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
 * The start-up data step, run as the launcher runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgraderTest {

    private Activity activity;
    private final List<String> saved = new ArrayList<String>();

    @Before
    public void setUp() {
        Upgrader.initer = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The app's Initializer, noting each version it records. */
    private void recordingIniter() {
        Upgrader.initer = new Initializer(activity) {
            @Override
            public void saveVersion(String newVersion) {
                saved.add(newVersion);
                super.saveVersion(newVersion);
            }
        };
    }

    private Dao<User, Long> users() throws Exception {
        return DBHelper.getInstance(activity).getUserDao();
    }

    private List<String[]> rows(String sql) throws Exception {
        return users().queryRaw(sql).getResults();
    }

    /** A database of version `version` holding one user, with the chat table missing. */
    private void prepare(String version) throws Exception {
        assertTrue(Upgrader.init(activity));
        User user = new User();
        user.setId(1001);
        user.setUserName("张明");
        users().create(user);
        users().executeRaw("drop table t_m_chat");
        PreferenceUtil.getInstance(activity).savePersistSys("Base_Line", version);
        recordingIniter();
    }

    @Test
    public void freshInstallBuildsTablesSeedsRowsAndRecordsVersion() throws Exception {
        recordingIniter();
        assertTrue(Upgrader.init(activity));

        assertEquals(Arrays.asList("21.3"), saved);
        assertEquals("21.3", PreferenceUtil.getInstance(activity).queryPersistSysString("Base_Line"));
        assertEquals("37", rows("select count(*) from sqlite_master where type='table' and name like 't_m_%'").get(0)[0]);
        List<String[]> components = rows("select id, name from t_m_component order by id");
        assertEquals(2, components.size());
        assertEquals("新闻展示", components.get(0)[1]);
        assertEquals("3", components.get(1)[0]);
        assertEquals("应用导航", components.get(1)[1]);
        List<String[]> groups = rows("select id, name from t_m_group order by id");
        assertEquals("-10", groups.get(0)[0]);
        assertEquals("黑名单", groups.get(0)[1]);
        assertEquals("-1", groups.get(1)[0]);
        assertEquals("我的好友", groups.get(1)[1]);
    }

    @Test
    public void sameVersionChangesNothing() throws Exception {
        prepare("21.3");
        assertTrue(Upgrader.init(activity));

        assertTrue(saved.isEmpty());
        assertEquals(1, users().countOf());
        assertEquals(0, rows("select name from sqlite_master where name = 't_m_chat'").size());
    }

    @Test
    public void version21RunsThePatchesInOrderAndKeepsRows() throws Exception {
        prepare("21");
        assertTrue(Upgrader.init(activity));

        assertEquals(Arrays.asList("21.1", "21.2", "21.3"), saved);
        assertEquals("21.3", PreferenceUtil.getInstance(activity).queryPersistSysString("Base_Line"));
        assertEquals("张明", users().queryForId(1001L).getUserName());
        assertEquals(1, rows("select name from sqlite_master where name = 't_m_chat'").size());
    }

    @Test
    public void unreachableVersionAsksToClearDataAndFails() throws Exception {
        prepare("19");
        assertFalse(Upgrader.init(activity));

        assertTrue(saved.isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("版本更新需要清理数据，是否继续？",
                shadowOf(dialog).getMessage().toString());
        assertEquals(1, users().countOf());
    }

    @Test
    public void customUpgraderRegisterIsLoadedAndAsked() throws Exception {
        prepare("21");
        Upgrader.initer = null;
        // The register refuses an installation under another package.
        Context other = new ContextWrapper(activity) {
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
    }
}
