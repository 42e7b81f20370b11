/*
 * Rebuilds the local database from scratch and tracks which schema version it holds. doInit drops
 * the listed tables, recreates them from the ORMLite entity classes, then seeds fixed component
 * rows and two system friend groups. Each step assumes the one before it has run. The stored
 * version lives under the Base_Line key: getOldVersion reads it, carrying a value over from shared
 * preferences into the persistent store when needed, and saveVersion writes it. The context given
 * to the constructor is used for every preference and database access.
 */
package com.minonix.mobile.init.patches;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.AppCategoryApp;
import com.minonix.iportal.db.app.AppComment;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MessageComponent;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.RankApp;
import com.minonix.iportal.db.app.RecoApp;
import com.minonix.iportal.db.app.RecommendApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.app.conncat.Department;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Cluster;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.FileItem;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.GroupSendMessage;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.Column;
import com.minonix.iportal.db.news.Comment;
import com.minonix.iportal.db.news.Folder;
import com.minonix.iportal.db.news.FolderArticle;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.db.news.Site;
import com.minonix.iportal.db.news.UserComment;
import com.minonix.iportal.db.rss.NavigationRss;
import com.minonix.iportal.db.user.DepartmentUser;
import com.minonix.iportal.db.user.ErrorLog;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.core.AbstractInitializer;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public class Initializer extends AbstractInitializer {

    private Context ctx;

    public Initializer(Context ctx) {
        this.ctx = ctx;
    }

    public Context getCtx() {
        return ctx;
    }

    private Dao<User, Long> userDao = null;
    /**
     * These are assigned inside the steps that use them. The anonymous batch callables read
     * groupDao and componentDao as fields, so each one is set before its callBatchTasks call.
     */
    private Dao<Component, Long> componentDao = null;
    private Dao<Group, Long> groupDao = null;

    @Override
    public String getNewVersion() {
        // Upgrader compares this value with getOldVersion and looks for a registration whose
        // target equals it, so it has to match one of those targets for an upgrade to run.
        return "21.3";
    }

    @Override
    public String getOldVersion() {
        // The persistent store wins when it holds a value. When it is empty, the
        // shared-preferences value (an empty string if absent) is copied into it and returned, so
        // later calls read the persistent copy. For example, persistent "" and shared "21.2" saves
        // and returns "21.2", while persistent "21.1" returns "21.1" whatever the shared copy
        // holds.
        String oldVer = PreferenceUtil.getInstance(ctx).queryPersistSysString("Base_Line");
        String sharedOldVer = PreferenceUtil.getSharedPreferences(ctx, PreferenceUtil.PREFERENCE_SUDY).getString("Base_Line", "");
        if (oldVer.length() == 0) {
            PreferenceUtil.getInstance(ctx).savePersistSys("Base_Line", sharedOldVer);
        } else {
            sharedOldVer = oldVer;
        }
        return sharedOldVer;
    }

    @Override
    public void saveVersion(String newVersion) {
        // Writes only the persistent store, which getOldVersion reads ahead of the
        // shared-preferences copy.
        PreferenceUtil.getInstance(ctx).savePersistSys("Base_Line", newVersion);
    }

    @Override
    public void doInit() {
        // The order matters: tables must be gone before they are created, and they must exist
        // before rows are seeded. An exception stops the remaining steps and is only printed, not
        // rethrown, so doInit returns normally either way.
        try {
            dropAllTable();
            createAllTable();
            initComponent();
            initGroup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dropAllTable() throws SQLException {
        // The user DAO serves here only as a raw SQL runner. "if exists" lets a first install,
        // with none of these tables yet, pass without error.
        userDao = DBHelper.getInstance(ctx).getUserDao();
        userDao.executeRaw("drop table if exists t_m_user ");
        userDao.executeRaw("drop table if exists t_m_appcategory ");
        userDao.executeRaw("drop table if exists t_m_appcomment ");
        userDao.executeRaw("drop table if exists t_m_cacheapp ");
        userDao.executeRaw("drop table if exists t_m_chat ");
        userDao.executeRaw("drop table if exists t_m_department ");
        userDao.executeRaw("drop table if exists t_m_msgcomponent ");
        userDao.executeRaw("drop table if exists t_m_microapp ");
        userDao.executeRaw("drop table if exists t_m_recommendapp ");
        userDao.executeRaw("drop table if exists t_m_updateapp ");
        userDao.executeRaw("drop table if exists t_m_hparticle ");
        userDao.executeRaw("drop table if exists t_m_component ");
        userDao.executeRaw("drop table if exists t_m_conversation ");
        userDao.executeRaw("drop table if exists t_m_article ");
        userDao.executeRaw("drop table if exists t_m_column ");
        userDao.executeRaw("drop table if exists t_m_comment ");
        userDao.executeRaw("drop table if exists t_m_folder ");
        userDao.executeRaw("drop table if exists t_m_folderarticle ");
        userDao.executeRaw("drop table if exists t_m_favorite ");
        userDao.executeRaw("drop table if exists t_m_rssoption ");
        userDao.executeRaw("drop table if exists t_m_site ");
        userDao.executeRaw("drop table if exists t_m_user_comment ");
        userDao.executeRaw("drop table if exists t_m_navigationrss ");
        userDao.executeRaw("drop table if exists t_m_dept_user ");
        userDao.executeRaw("drop table if exists t_m_friend ");
        userDao.executeRaw("drop table if exists t_m_group ");
        userDao.executeRaw("drop table if exists t_m_groupsendmessage ");
        userDao.executeRaw("drop table if exists t_m_errorlog ");
        userDao.executeRaw("drop table if exists t_m_recoapp ");
        userDao.executeRaw("drop table if exists t_m_rankapp ");
        userDao.executeRaw("drop table if exists t_m_appcategory_app ");
        userDao.executeRaw("drop table if exists t_m_file");
        userDao.executeRaw("drop table if exists t_m_cluster");
        userDao.executeRaw("drop table if exists t_m_cluster_member");
        userDao.executeRaw("drop table if exists t_m_groupalbum");
        userDao.executeRaw("drop table if exists t_m_albumpicture");
        userDao.executeRaw("drop table if exists t_m_file_state");
    }

    private void createAllTable() throws SQLException {
        // Each table that createAllTable builds must already have been dropped by dropAllTable.
        // TableUtils.createTable issues a plain CREATE TABLE, which fails when the table exists,
        // and that failure ends doInit's steps at this point.
        ConnectionSource connectionSource = DBHelper.getInstance(ctx)
                .getConnectionSource();

        TableUtils.createTable(connectionSource, Department.class);
        TableUtils.createTable(connectionSource, Site.class);
        TableUtils.createTable(connectionSource, Column.class);
        TableUtils.createTable(connectionSource, Article.class);
        TableUtils.createTable(connectionSource, HomePageArticle.class);
        TableUtils.createTable(connectionSource, User.class);
        TableUtils.createTable(connectionSource, Comment.class);
        TableUtils.createTable(connectionSource, MyFavorite.class);
        TableUtils.createTable(connectionSource, UserComment.class);
        TableUtils.createTable(connectionSource, MicroApp.class);
        TableUtils.createTable(connectionSource, NavigationRss.class);
        TableUtils.createTable(connectionSource, Folder.class);
        TableUtils.createTable(connectionSource, FolderArticle.class);
        TableUtils.createTable(connectionSource, DepartmentUser.class);
        TableUtils.createTable(connectionSource, Conversation.class);
        TableUtils.createTable(connectionSource, Chat.class);
        TableUtils.createTable(connectionSource, AppCategory.class);
        TableUtils.createTable(connectionSource, RecommendApp.class);
        TableUtils.createTable(connectionSource, AppComment.class);
        TableUtils.createTable(connectionSource, RssOption.class);
        TableUtils.createTable(connectionSource, Component.class);
        TableUtils.createTable(connectionSource, UpdateApp.class);
        TableUtils.createTable(connectionSource, Friend.class);
        TableUtils.createTable(connectionSource, Group.class);
        TableUtils.createTable(connectionSource, MessageComponent.class);
        TableUtils.createTable(connectionSource, GroupSendMessage.class);
        TableUtils.createTable(connectionSource, CacheApp.class);
        TableUtils.createTable(connectionSource, ErrorLog.class);
        TableUtils.createTable(connectionSource, RecoApp.class);
        TableUtils.createTable(connectionSource, RankApp.class);
        TableUtils.createTable(connectionSource, AppCategoryApp.class);
        TableUtils.createTable(connectionSource, FileItem.class);
        TableUtils.createTable(connectionSource, Cluster.class);
        TableUtils.createTable(connectionSource, ClusterMember.class);
        TableUtils.createTable(connectionSource, GroupAlbum.class);
        TableUtils.createTable(connectionSource, AlbumPicture.class);
        TableUtils.createTable(connectionSource, FileState.class);

    }

    private void initGroup() throws Exception {
        groupDao = DBHelper.getInstance(ctx).getGroupDao();
        // callBatchTasks runs both writes through one batch call, with the DAO's auto-commit
        // handling applied around it.
        groupDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                Group group1 = new Group();
                group1.setBlackList(true);
                group1.setSystem(true);
                group1.setName("黑名单");
                // The system groups use fixed negative ids, the blacklist group at -10 with sort
                // 10 and the friends group at -1 with sort 1.
                group1.setId(-10l);
                group1.setSort(10);

                // createOrUpdate matches on the id, so running this again updates the two rows
                // instead of adding copies.
                groupDao.createOrUpdate(group1);

                Group group2 = new Group();
                group2.setBlackList(false);
                group2.setSystem(true);
                group2.setName("我的好友");
                group2.setId(-1l);
                group2.setSort(1);

                groupDao.createOrUpdate(group2);

                return null;
            }
        });
    }

    private void initComponent() throws Exception {
        componentDao = DBHelper.getInstance(ctx).getComponentDao();
        componentDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                // Plain create, unlike initGroup, requires that no row with these ids exists. That
                // holds because createAllTable has just made an empty table.
                Component app = new Component();
                app.setId(1l);
                app.setName("新闻展示");
                app.setType(1);
                app.setState(0);
                app.setMainUrl("");
                app.setSort(1);
                componentDao.create(app);

                app = new Component();
                app.setId(3l);
                app.setName("应用导航");
                app.setType(1);
                app.setState(0);
                app.setMainUrl("");
                app.setSort(3);
                componentDao.create(app);

                // This reuses the object from the row above, overwriting every field before
                // writing it. That is sound because create stores the field values as they are at
                // the time of the call. The row with id 4 is added only when NeedWifiWidget is 1.
                if (Urls.NeedWifiWidget == 1) {
                    app.setId(4l);
                    app.setName("校园网络认证");
                    app.setType(1);
                    app.setState(0);
                    app.setMainUrl("");
                    app.setSort(4);
                    componentDao.create(app);
                }

                return null;
            }
        });
    }

}
