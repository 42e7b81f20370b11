/*
 * Shared upgrade body for the UpgradeNN patches, which add nothing to it. upgrade first checks
 * whether the recorded version is this step's from-version. If it is not, it recurses through the
 * chain, so earlier registered steps run first and each one saves its own to-version. It then
 * opens the ORMLite connection source of DBHelper, creates any missing table from TABLES and saves
 * toVersion. For example, suppose a chain tops out at 21.2 -> 21.3 and the recorded version is 21.
 * The 21.1 -> 21.2 step does not match, so it runs. The 21 -> 21.1 step then runs, matches,
 * creates tables and saves 21.1. Control returns, and 21.2 and then 21.3 are saved in turn.
 */
package com.minonix.mobile.init.patches;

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
import com.minonix.mobile.init.core.AbstractInitializer;
import com.minonix.mobile.init.core.CannotUpgradeException;
import com.minonix.mobile.init.core.IUpgrader;
import com.minonix.mobile.init.core.UpgraderChain;

/**
 * A patch from its registered from-version to its to-version. When the recorded version is not its
 * from-version, the chain first brings the data up to it. The patch then creates those of
 * Initializer's tables that do not exist yet, keeping every row, and records its to-version.
 */
public abstract class TablePatch implements IUpgrader {

    /** The tables of Initializer.createAllTable, in the same order. */
    static final Class<?>[] TABLES = {
            Department.class, Site.class, Column.class, Article.class, HomePageArticle.class,
            User.class, Comment.class, MyFavorite.class, UserComment.class, MicroApp.class,
            NavigationRss.class, Folder.class, FolderArticle.class, DepartmentUser.class,
            Conversation.class, Chat.class, AppCategory.class, RecommendApp.class,
            AppComment.class, RssOption.class, Component.class, UpdateApp.class, Friend.class,
            Group.class, MessageComponent.class, GroupSendMessage.class, CacheApp.class,
            ErrorLog.class, RecoApp.class, RankApp.class, AppCategoryApp.class, FileItem.class,
            Cluster.class, ClusterMember.class, GroupAlbum.class, AlbumPicture.class,
            FileState.class
    };

    @Override
    public void upgrade(String fromVersion, String toVersion, AbstractInitializer initer, UpgraderChain chain)
            throws Exception {
        // A mismatch with the recorded version means earlier steps must run first. A null recorded
        // version never equals fromVersion, so it always takes this branch.
        if (!fromVersion.equals(initer.getOldVersion())) {
            // UpgraderChain always passes a chain, even below index 0, where the chain itself
            // throws. A null chain therefore comes only from a direct caller that has no earlier
            // steps.
            if (chain == null) {
                throw new CannotUpgradeException("no upgrader starts from version " + initer.getOldVersion());
            }
            // Any exception from the earlier steps propagates, so this step then creates no tables
            // and saves no version.
            chain.upgrade(initer);
        }
        // The cast requires initer to be an Initializer. Any other AbstractInitializer subclass
        // fails with ClassCastException here, after the earlier steps have already run and saved
        // their versions.
        ConnectionSource connectionSource = DBHelper.getInstance(((Initializer) initer).getCtx())
                .getConnectionSource();
        // createTableIfNotExists leaves existing tables and their rows untouched, so repeating the
        // whole list in every step is harmless. It also does not alter the columns of a table that
        // already exists.
        for (Class<?> table : TABLES) {
            TableUtils.createTableIfNotExists(connectionSource, table);
        }
        // The version is saved only after every table exists, so a failure midway leaves the
        // previous version recorded.
        initer.saveVersion(toVersion);
    }
}
